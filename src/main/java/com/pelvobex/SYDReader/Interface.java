/*
 * Gates reader work through one shared permit: take it with acquire or tryAcquire, do the reads or
 * writes, then call release so a waiting caller can proceed.
 */
package com.pelvobex.SYDReader;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Interface {
	
	/**
	 * 版本号
	 */
	public static String Version = "1.0.3";
		
	/**
	 * One permit, held statically, so at most one caller in the JVM holds it at a time.
	 */
	protected static Semaphore sInvoking = new Semaphore(1);
    /**
     * Counts no-wait tryAcquire attempts, failed ones included, since the last release.
     */
    protected static int iCount = 0;
    
    /**
     * 获取操作权限,TRUE代表获取操作权限成功，可进行读写操作  FALSE 代表等待被中断，未获得操作权限
     * @return boolean
     */
    public static boolean acquire(){
    	try {
			sInvoking.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		};
		return true;
    }
    
    /**
     * 释放操作权限,可进行其他操作
     */
    public static void release(){
    	iCount = 0;
    	sInvoking.release();
    }
    
    /**
     * 获取操作权限
     * @return 获取操作权限成功返回TRUE，否则FALSE
     */
    public static boolean tryAcquire(){
    	iCount++;
    	return sInvoking.tryAcquire();
    }
    
    /**
     * 获取操作权限
     * @param i 超时时间（毫秒）
     * @return 获取操作权限成功返回TRUE，否则FALSE
     */
    public static boolean tryAcquire(int i){
    	try {
			// Waits up to i milliseconds; an interrupt ends in the catch and yields false.
			if(sInvoking.tryAcquire(i, TimeUnit.MILLISECONDS)){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
}
