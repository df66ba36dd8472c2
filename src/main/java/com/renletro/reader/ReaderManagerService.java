/*
 * Singleton that holds the app's ManagerInfo and exposes its servers. A host set in ManagerInfo is
 * registered as the preferred server. A server error lowers that server's rank by raising its
 * priority value.
 */
package com.renletro.reader;

import java.util.ArrayList;
import java.util.List;

/**
 * 读写器服务：保存 APP 信息与服务器列表；ManagerInfo 的 host/port 作为优先服务器。
 */
public class ReaderManagerService {
	private static final ReaderManagerService manager = new ReaderManagerService();
	private ManagerInfo managerInfo;
	private boolean busy;

	public static ReaderManagerService getManager() {
		return manager;
	}

	public synchronized ReaderManagerService setManagerInfo(ManagerInfo info) {
		managerInfo = info;
		// Only a non-empty host becomes a preferred server. A null info throws
		// NullPointerException here.
		if (info.host() != null && info.host().length() > 0)
			info.preferServer(new ReaderServerInfo(info.host(), info.port()));
		return this;
	}

	public synchronized ManagerInfo getManagerInfo() {
		return managerInfo;
	}

	/**
	 * Returns a new list, so callers can change it without touching ManagerInfo. The list is empty
	 * when no info is set.
	 */
	public synchronized List<ReaderServerInfo> servers() {
		List<ReaderServerInfo> list = new ArrayList<ReaderServerInfo>();
		if (managerInfo != null)
			list.addAll(managerInfo.theSetServer());
		return list;
	}

	/** 出错的服务器不再优先选用 */
	public void serverError(ReaderServerInfo server, int code) {
		if (server != null)
			server.priority(Integer.MAX_VALUE);
	}

	public synchronized void setIsBusy(boolean busy) {
		this.busy = busy;
	}

	public synchronized void unRegisterReceiver() {
		busy = false;
	}
}
