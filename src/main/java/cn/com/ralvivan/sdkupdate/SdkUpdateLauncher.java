/*
 * Collects a Context, a server address and a port through setters in any order, and starts the SDK
 * background download on the first setter call that leaves all three set.
 */
package cn.com.ralvivan.sdkupdate;

import android.content.Context;

/**
 * 收齐 Context、服务器地址和端口后, 启动一次后台 SDK 更新.
 */
public class SdkUpdateLauncher {

	private Context context;
	private String serverAddress;
	private int serverPort;
	private boolean started = false;

	public void setContext(Context context) {
		this.context = context;
		launch();
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
		launch();
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
		launch();
	}

	private synchronized void launch() {
		// A port of zero or below counts as unset; after the first start, setters still change the
		// fields but never launch again.
		if (started || context == null || serverAddress == null || serverPort <= 0) {
			return;
		}
		started = true;
		SdkLoader.getInstance().startBackgroundDownload(context, serverAddress, serverPort);
	}
}
