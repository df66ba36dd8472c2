/*
 * Wraps one Channel reference passed in at construction.
 */
package com.pelvobex.reader.channel;

/**
 * 持有channel引用
 */

public final class ChannelHolder
{
	
	private Channel channel;
	
	public ChannelHolder(Channel channel)
	{
		this.channel = channel;
	}

}
