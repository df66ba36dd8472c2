// Stand-in for the PAX terminal SDK's native RPC entry points (pax.util.OsPaxApi, closed native
// library): one RPC link to the terminal service, which can be opened once until it is closed.
package pax.util;

public class OsPaxApi {
	static final int ERROR_DATA_INITED = -2147479552;
	private static boolean open = false;

	public static synchronized int open_rpc() {
		if (open)
			return ERROR_DATA_INITED;
		open = true;
		return 0;
	}

	public static synchronized void close_rpc() {
		open = false;
	}
}
