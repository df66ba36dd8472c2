/*
 * Main-thread task that loads the application into ApplicationHolder, then wakes threads waiting
 * on its lock.
 */
package com.pelvobex.reader.util;

final class ApplicationFetchTask implements Runnable
{
	@Override
	public final void run()
	{
		ApplicationHolder.application = ApplicationHolder.loadApplication();
		synchronized (ApplicationHolder.lock)
		{
			ApplicationHolder.lock.notifyAll();
		}
	}
}
