/*
 * Keeps one process-wide RPC client, created lazily, whose constructor opens the connection
 * through OsPaxApi. Modules report whether they are open through setModuleState, which records a
 * flag for each module type and recomputes allClosed. finalize closes the connection only when
 * every flag is false and the connection is still open. It then clears the singleton, so a later
 * getInstance opens a new connection.
 */
package pax.util;

import android.util.Log;

import com.pax.api.PiccManager;
import com.pax.api.c;
import com.pax.api.e;
import com.pax.api.g;
import com.pax.api.i;
import com.pax.api.k;
import com.pax.api.m;
import com.pax.api.o;
import com.pax.api.p;
import com.pax.api.r;

public class RpcClient {
	private static RpcClient instance = null;
	private boolean rpcOpen = false;
	public final Object lock = new Object();

	private static boolean allClosed = false;
	/**
	 * Indexed by ModuleType2 ordinal; an ordinal of 12 or more would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static boolean[] moduleStates = new boolean[12];

	/**
	 * Synchronized so that concurrent first calls build only one instance; if opening throws p,
	 * instance stays null and the next call tries again.
	 */
	public static synchronized RpcClient getInstance() throws p {
		if (instance == null){
			instance = new RpcClient();
		}
		return instance;
	}
		
	private RpcClient() throws p {
		openRpc();
	}

	private void closeRpc() {
		if (rpcOpen) {
			System.out.println("RpcClient close rpc");
			rpcOpen = false;
			OsPaxApi.close_rpc();
		}
	}

	/**
	 * An object of any other type changes no flag but still triggers the recount. allClosed ends
	 * true only when all twelve slots are false, including slots that were never set.
	 */
	public static void setModuleState(Object module, boolean state){
		if(module instanceof c) moduleStates[ModuleType2.baseSystem.ordinal()] = state;
		else if (module instanceof e) moduleStates[ModuleType2.computing.ordinal()] = state;
		else if (module instanceof g) moduleStates[ModuleType2.fileOperate.ordinal()] = state;
		else if (module instanceof i) moduleStates[ModuleType2.icc.ordinal()] = state;
		else if (module instanceof k) moduleStates[ModuleType2.magic.ordinal()] = state;
		else if (module instanceof m) moduleStates[ModuleType2.ped.ordinal()] = state;
		else if (module instanceof PiccManager) moduleStates[ModuleType2.picc.ordinal()] = state;
		else if (module instanceof o) moduleStates[ModuleType2.port.ordinal()] = state;
		else if (module instanceof r) moduleStates[ModuleType2.printer.ordinal()] = state;

		allClosed = true;
		for(boolean s: moduleStates){
			if(s) {
				allClosed = false;
				break;
			}
		}
	}

	/**
	 * Every nonzero status from open_rpc leaves rpcOpen false and throws p, so any value this
	 * method returns is true.
	 */
	private boolean openRpc() throws p {
		System.out.println("RpcClient open rpc");
		int ret = OsPaxApi.open_rpc();
		if (ret == 0){
			System.out.println("RpcClient open rpc success!");
			rpcOpen = true;
		} else if (ret == -2147479552) {
			rpcOpen = false;
			Log.e("RpcClient", "open rpc failure:ERROR_DATA_INITED,"+ret);
			throw new p("ERROR_DATA_INITED");
		} else if (ret == -2147418112) {
			rpcOpen = false;
			Log.e("RpcClient", "open rpc failure:ERROR_DATA_CONNECT,"+ret);
			throw new p("ERROR_DATA_CONNECT");
		} else {
			// Unrecognised codes throw with the same message as the connect case; only the log
			// line keeps the raw code.
			rpcOpen = false;
			Log.e("RpcClient", "open rpc failure:other,"+ret);
			throw new p("ERROR_DATA_CONNECT");
		}
		return rpcOpen;
	}
	
	// 所有模块关闭后关闭 rpc
	@Override
	public void finalize() throws java.lang.Throwable {
		// Both conditions are needed: allClosed is static state set by modules, while rpcOpen
		// guards against closing twice.
		if(allClosed && rpcOpen){
			closeRpc();
			instance = null;
			System.out.println("RpcClient finalize()");
			super.finalize();
		}
	}
}
