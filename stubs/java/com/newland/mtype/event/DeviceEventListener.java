// Stand-in for the closed Newland SDK's event listener (com.newland.mtype.event.DeviceEventListener).
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T> {
	void onEvent(T event, Handler handler);

	Handler getUIHandler();
}
