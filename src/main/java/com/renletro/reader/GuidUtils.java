/*
 * Holds one process-wide random UUID string as the current read serial number. newRandom replaces
 * it, and both accessors share a lock.
 */
package com.renletro.reader;

import java.util.UUID;

/** 读卡流水号 */
public class GuidUtils {
	private static final GuidUtils instance = new GuidUtils();
	private String currentId = UUID.randomUUID().toString();

	public static GuidUtils getInstance() {
		return instance;
	}

	public synchronized void newRandom() {
		currentId = UUID.randomUUID().toString();
	}

	public synchronized String getCurrentId() {
		return currentId;
	}
}
