// Stand-in for the PAX terminal SDK's exception type (com.pax.api.p, closed vendor SDK),
// thrown by pax.util.RpcClient when the RPC link to the terminal service cannot be opened.
package com.pax.api;

public class p extends Exception {
	public p(String message) {
		super(message);
	}
}
