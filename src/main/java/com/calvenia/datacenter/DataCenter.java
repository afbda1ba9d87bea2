/*
 * Process-wide singleton created lazily with double-checked locking.
 */
package com.calvenia.datacenter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared data-layer state: the device headers sent with every API request ("machinecode",
 * "oaid") and the plugged-in modules (null when there are none).
 */
public class DataCenter {
	/**
	 * volatile is what makes the double-checked creation publish a fully built instance.
	 */
	private static volatile DataCenter instance;

	/**
	 * A ConcurrentHashMap, so it needs no lock across threads; putting a null key or value throws
	 * NullPointerException.
	 */
	public final Map<String, String> headers = new ConcurrentHashMap<>();
	public List<BaseModule> modules;

	public static DataCenter getInstance() {
		if (instance == null) {
			synchronized (DataCenter.class) {
				if (instance == null) {
					instance = new DataCenter();
				}
			}
		}
		return instance;
	}
}
