package com.ai.ipu.basic.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程本地对象管理器
 */
public class ThreadLocalManager {

	// 本地线程对象，用于每个线程私有的成员
	private static Map<String, ThreadLocal<?>> threadLocalHandles = new HashMap<String, ThreadLocal<?>>();

	/**
	 * 获取一个指定名称的本地线程
	 * 
	 * @param _threadLocalName
	 *            线程名称
	 * @return ThreadLocal类型的实例
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static <Type> ThreadLocal<Type> getThreadLocal(String _threadLocalName, Class<Type> _class) {
		// Goes through the untyped overload, so both share its locked lookup and one ThreadLocal
		// per name.
		return (ThreadLocal<Type>) getThreadLocal(_threadLocalName);
	}

	/**
	 * 获取一个线程实例
	 * 
	 * @param _threadLocalName
	 *            线程名称
	 * @return ThreadLocal类型的实例
	 */
	public static ThreadLocal<?> getThreadLocal(String _threadLocalName) {
		// The map is read and written while holding the lock on the map itself, so only one
		// ThreadLocal is ever created and stored for a given name.
		synchronized (threadLocalHandles) {
			ThreadLocal<?> threadLocal = threadLocalHandles.get(_threadLocalName);
			if (threadLocal == null) {
				// An untyped entry is stored under the same name as the typed overload, so
				// both methods share one ThreadLocal per name.
				threadLocal = new ThreadLocal<Object>();
				threadLocalHandles.put(_threadLocalName, threadLocal);
			}
			return threadLocal;
		}
	}

	/**
	 * 删除一个线程实例
	 * 
	 * @param _threadLocalName
	 *            线程的名称
	 */
	public static void remove(String _threadLocalName) {
		// Clears only the calling thread's value. The name stays registered in the map.
		ThreadLocal<?> threadLocal = threadLocalHandles.get(_threadLocalName);
		if (threadLocal != null) {
			threadLocal.remove();
		}
	}

	/**
	 * 删除所有的线程实例
	 */
	public static void removes() {
		// Clears the calling thread's value in every registered ThreadLocal.
		for (ThreadLocal<?> threadLocal : threadLocalHandles.values()) {
			threadLocal.remove();
		}
	}

}
