package com.ai.ipu.basic.thread;

import com.ai.ipu.basic.util.Messages;

/**
 * IPU多线程包装类
 *
 */
public abstract class IpuThread extends Thread{
	// 全局静态变量用于管理所有线程
	private static IpuThreadManager manage = IpuThreadManager.getInstance();
	// 本线程的定时器线程实例
	private Thread thread ;
	// 线程挂起的时长
	private long waitoutTime = -1;
	// 相关的执行 标识
	private volatile boolean flag = true;
	// 线程名称
	private String threadName;

	/**
	 * 核心构造函数
	 * 
	 * @param threadName
	 *            线程名称
	 */
	public IpuThread(String threadName){
		this.threadName = threadName;
	}
	
	/**
	 * 构造函数
	 * 
	 * @param threadName
	 *            线程名称
	 * @param waitoutTime
	 *            挂起销毁时间，单位为ms
	 */
	public IpuThread(String threadName, long waitoutTime) {
		 this(threadName);
		this.waitoutTime = waitoutTime;
	}
	
	/**
	 * 线程启动函数，不可重写，IPU框架统一线程启动入口
	 */
	public final void run(){
		
		// Stays null if addThread throws, and then remove falls back to the plain thread name.
		String threadKey = null;
		try {
			// 启动定时器，用于当前线程的有效性检测，如果当前线程的执行时间超过期望值，则停止该线程
			if(waitoutTime > 0){
				// The watchdog is created only when a positive timeout was given. On expiry it
				// interrupts this thread and sets flag to false, which callback receives as the
				// status.
				thread = new Thread(new Runnable() {
					public void run() {
						try {
							synchronized (this) {
								// Waits on the Runnable itself. Nothing notifies it, so it returns
								// only on timeout or interrupt.
								this.wait(waitoutTime);
							}
							// isAlive and interrupt here act on the enclosing IpuThread, not on
							// the watchdog.
							if (isAlive()) {
								flag = false;
								interrupt();
								System.out.println(threadName + Messages.THREAD_STOP);
							}
						} catch (InterruptedException e) {
						}
					}
				});
			}
			
			// 注册当前线程到线程管理器，线程管理器将为每个线程生成唯一的KEY，该KEY用于在线程注销的时候使用
			threadKey = manage.addThread(threadName, this);
			
			if (thread != null) {
				thread.start();
			}
			// 执行当前线程的真正逻辑
			execute();
			// Not reached when execute throws, so the watchdog may still fire later against the
			// finished thread.
			if (thread != null) {
				// 线程执行完成后，定时器销毁
				thread.interrupt(); 
			}
		} catch (Exception e) {
			error(e);
		} finally {
			// 注销当前线程实例
			manage.remove(threadName, threadKey);
			// 线程执行结束的回调
			callback(flag);
		}
	}

	/**
	 * 具体的线程执行逻辑
	 * @throws Exception
	 * 			IPU线程可能存在的异常
	 */
	protected abstract void execute() throws Exception;

	/**
	 * 线程结束的回调，默认为空实现
	 * @param status
	 * 			线程结束的状态
	 */
	protected void callback(boolean status){}
	
	/**
	 * 线程发生异常时的回调
	 * @param e
	 * 			抛出的异常
	 */
	protected void error(Exception e) {
		e.printStackTrace();
	}
	
	/**
	 * 主方法测试程序
	 * @param args
	 * 			命令行列表
	 */
	public static void main(String[] args) {

	}

}
