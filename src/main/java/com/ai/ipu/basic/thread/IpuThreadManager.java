package com.ai.ipu.basic.thread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * 线程处理器，对所有的线程进行缓存处理，防止其他的线程进行重复处理
 */
public class IpuThreadManager {	

	private static IpuThreadManager manager;	// 线程管理器实例
	private int cacheCount = 0;	// 重名线程的后缀计数
	private HashMap<String, IpuThread> cache; // 线程池

	/**
	 * 私有化的构造函数，防止外部进行实例化管理器
	 */
	private IpuThreadManager() {
		cache = new HashMap<String, IpuThread>();
	}

	/**
	 * 获得当前线程管理器的实例，单例模式
	 * @return
	 * 			线程管理器的实例
	 */
	public static IpuThreadManager getInstance() {
		// Lazy creation is unsynchronized, so concurrent first calls can create more than one
		// manager.
		if (manager == null) {
			manager = new IpuThreadManager();
		}
		return manager;
	}

	/**
	 * 向线程池中添加一个线程 如果该名字的线程已经存在 则在该名字后边加入执行的次数
	 * 
	 * @param threadName
	 *            线程的名字
	 * @param thread
	 *            线程对象
	 * @return
	 * 			返回线程的KEY				
	 */
	public synchronized String addThread(String threadName, IpuThread thread) {

		// A duplicate name gets the shared counter appended. For example, a second "job" becomes
		// "job0" and a later duplicate "job1". The key returned is the one needed for remove.
		if (cache.get(threadName) != null) { // 如果已经存在,则向后增加一个数字
			threadName += cacheCount++;
		}

		cache.put(threadName, thread);

		return threadName;
	}
	
	/**
	 * 获得指定KEY值的线程
	 * 
	 * @param threadKey
	 *            线程唯一KEY值
	 * @return 指定key值的线程
	 */
	public synchronized Thread getThread(String threadKey){
		return cache.get(threadKey);
	}

	/**
	 * 从线程池中删除一个线程
	 * 
	 * @param threadName
	 *            线程的名字
	 * @param threadKey
	 *            线程唯一KEY值
	 */
	public synchronized void remove(String threadName, String threadKey) {
		// A null key means registration never happened, so the raw name is tried instead.
		cache.remove(threadKey == null ? threadName : threadKey);
	}
	/**
	 * 从线程池中删除所有的线程
	 */
	public synchronized void destroy(){
		Iterator<?> iter = cache.entrySet().iterator();
		while (iter.hasNext()) {
			// Interrupts only threads still alive, then drops every entry, so later remove calls
			// for these keys do nothing.
			Map.Entry<String, IpuThread> entry = (Map.Entry<String, IpuThread>) iter.next();
			if(entry.getValue().isAlive()){
				entry.getValue().interrupt();
			}
		}
		cache.clear();
	}
	
}
