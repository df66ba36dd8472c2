/*
 * Checked exception that ConnectProcesser.send puts into its SENT_FAILED broadcast when a write is
 * not confirmed within 10 seconds.
 */
package com.ai.mobile.im.excep;

import java.io.Serializable;

public class WriteToClosedSessionException extends Exception implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public WriteToClosedSessionException(){
	}
	
	public WriteToClosedSessionException( String msg ){
		super( msg );
	}

}
