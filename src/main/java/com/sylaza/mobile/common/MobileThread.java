/*
 * Runs a subclass's execute body on its own thread, optionally bounded by a timeout. Each run
 * registers itself with MobileThreadManage and starts a watchdog thread when the timeout is
 * positive. It unregisters in finally before reporting through callback, and exceptions from
 * execute go to error.
 */
package com.sylaza.mobile.common;

import com.sylaza.mobile.util.Messages;

/**
 * <p>Title: MobileThread.java</p>
 * <p>Description: 可用于操作超时的线程对象</p>
 */
public abstract class MobileThread extends Thread{
	private static MobileThreadManage manage = MobileThreadManage.getInstance();

	private long waitoutTime = -1;
	private String threadName;
	private Thread thread;
	private volatile boolean flag = true;

	public MobileThread(String threadName,long waitoutTime){
		this(threadName);
		this.waitoutTime = waitoutTime;
	}

	public MobileThread(String threadName){
		this.threadName = threadName;
	}

	/**
	 *
	 * Description: 执行线程
	 */
	public final void run() {
		String threadKey = null;
		try {
			if(waitoutTime > 0){
				thread = new Thread(new Runnable() {
					public void run() {
						try {
							synchronized (this) {
								this.wait(waitoutTime);
							}
							// isAlive here is the enclosing MobileThread's, since the Runnable has
							// none. If that thread still runs after the wait, it is marked timed
							// out, so callback receives false, and it is interrupted.
							if(isAlive()){
								flag = false;
								MobileThread.this.interrupt();
								System.out.println(threadName + Messages.THREAD_STOP);
							}
						}catch (InterruptedException e) {}
					}
				});
			}
			threadKey = manage.addThread(this.threadName,this);
			if(thread != null){
				thread.start();
			}
			this.execute();
			if(thread != null){
				// Wakes the watchdog early so a finished task is not flagged as timed out.
				thread.interrupt();
			}
		} catch (Exception e) {
			this.error(e);
		}finally{
			manage.remove(threadName, threadKey);
			this.callback(flag);
		}
	}

	/**
	 *
	 * Description: 监听线程
	 */
	protected abstract void execute() throws Exception;

	/**
	 *
	 * Description: 回调
	 * @param	flag	是否超时
	 */
	protected void callback(boolean flag){}

	/**
	 *
	 * Description: 处理异常信息
	 * @param e
	 */
	protected void error(Exception e) {
		e.printStackTrace();
	}

	public static void main(String[] args) {

	}
}
