/*
 * Contract for sending an AccessCommand over a channel and returning an int result.
 */
package com.renletro.channel;

import com.renletro.frame.AccessCommand;

public interface RequestHandler {
	int submitRequest(RequestChannel channel, AccessCommand command);
}
