/*
 * Registers running MobileThread objects under string keys so they can be looked up, removed when
 * they finish, or all interrupted at once. All access goes through synchronized methods on the
 * single instance. The key returned by addThread is what a caller passes back to remove.
 */
package com.sylaza.mobile.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * <p>Title: MobileThreadManage.java</p>
 * <p>Description: 用于管理系统中的线程</p>
 */
public class MobileThreadManage {

	private static MobileThreadManage manage;
	//缓存线程的键值
	private int cacheCount = 0;
	private HashMap<String,MobileThread> cache = new HashMap<String,MobileThread>();

	private MobileThreadManage() {
		super();
	}

	public static MobileThreadManage getInstance(){
		if(manage == null){
			manage = new MobileThreadManage();
		}
		return manage;
	}

	/**
	 *
	 * Description: 添加线程
	 * @param	threadName
	 * @param	thread
	 * @return		缓存中的键值
	 */
	public synchronized String addThread(String threadName,MobileThread thread){
		MobileThread t = cache.get(threadName);
		if(t != null){
			// A taken name gets the next counter value appended: adding "load" twice yields the
			// keys "load" and "load0".
			threadName+=(cacheCount++);
		}
		cache.put(threadName,thread);
		return threadName;
	}

	/**
	 *
	 * Description: 获取线程
	 * @param	threadName
	 * @return
	 */
	public synchronized Thread getThread(String threadName){
		return cache.get(threadName);
	}

	/**
	 * 删除指定的线程
	 * @param	cacheKey	缓存的键值
	 */
	public synchronized void remove(String threadName, String cacheKey){
		// Falls back to the plain name when no key was recorded, as when registration never ran.
		cache.remove((cacheKey != null) ? cacheKey : threadName);
	}

	/**
	 *
	 * Description: 停掉所有线程
	 *
	 */
	@SuppressWarnings("unchecked")
	public synchronized void destroy(){
		Iterator it = cache.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,MobileThread> entry = (Map.Entry<String, MobileThread>) it.next();
			if(entry.getValue().isAlive()){
				entry.getValue().interrupt();
			}
		}
		cache.clear();
	}

}
