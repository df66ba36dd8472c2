/*
 * Holds one shared instance with an application Context and a card-swipe Session. Session.build
 * packs the Session's track2 string into a new Intent under the extra key "track2".
 */
package com.renletro.util;

import android.content.Context;
import android.content.Intent;

/** 进程内共享的交易上下文：应用 Context 与当前刷卡会话 */
public final class AppContext {
	private static final AppContext instance = new AppContext();
	public Context context;
	public final Session session = new Session();

	public static AppContext getInstance() {
		return instance;
	}

	public static class Session {
		public String track2;

		public Intent build() {
			return new Intent().putExtra("track2", track2);
		}
	}
}
