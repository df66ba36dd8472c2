/*
 * Interface with two no-argument callbacks, one named for server data and one for USB data.
 */
package com.pelvobex.SYDReader;

public interface ReceiveCallback {

	void OnRecServerData();

	void OnRecUsbData();

}
