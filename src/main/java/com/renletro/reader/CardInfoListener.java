/*
 * Callback for identity-card reads: raw text, image, parsed info, network delay and server errors.
 */
package com.renletro.reader;

import com.renletro.icardreader.model.IdentityCardZ;

public interface CardInfoListener {
	void idInfoText(byte[] text);

	void idImage(byte[] image);

	void idInfo(IdentityCardZ info);

	void onNetDelayChange(long delay);

	void serverError(ReaderServerInfo server, int code);
}
