/*
 * Process-wide holder of two untyped values. getInstance creates it lazily with double-checked
 * locking, and nothing is read from or written to storage.
 */
package com.calvenia.datacenter.proxy;

/**
 * The user's settings and a pending settings request, both in memory only and dropped when the
 * modules are checked again (login, logout).
 */
public class UserSettingInfoProxy {
	private static volatile UserSettingInfoProxy instance;

	public Object settingInfo;
	public Object settingRequest;

	public static UserSettingInfoProxy getInstance() {
		if (instance == null) {
			synchronized (UserSettingInfoProxy.class) {
				if (instance == null) {
					instance = new UserSettingInfoProxy();
				}
			}
		}
		return instance;
	}
}
