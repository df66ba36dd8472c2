/*
 * Finds the process Application through ActivityThread by reflection and caches it in a shared
 * static field. If the first lookup fails, a task is posted to the main thread and the caller
 * waits on the shared lock until that task notifies it.
 */
package com.pelvobex.reader.util;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public final class ApplicationHolder
{
	static Application application = null;
	static final Object lock = new Object();
	private static Runnable	fetchTask = new ApplicationFetchTask();

	public static Application getApplication()
	{
		if (application != null)
		{
			return (application);
		}

		// Callers racing here may each load; the value is the same process-wide application.
		application = loadApplication();
		if (application == null)
		{
			// retry on the main thread and wait for it to finish
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(fetchTask);

			synchronized (lock)
			{
				try
				{
					// The wait lasts at most two seconds, after which the method returns whatever
					// the field holds, possibly still null.
					lock.wait(2000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		return (application);
	}

	static Application loadApplication() 
	{
		Application application = null;
		try {
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			if (activityThread == null)
				return null;
			Method getApplication = activityThread
					.getMethod("currentApplication");
			if (getApplication == null)
				return null;
			// currentApplication is static, so the receiver passed to invoke is ignored.
			application = (Application) getApplication.invoke(activityThread);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return application;
	}
}
