/*
 * Keeps one AppInfo for the whole process. getInstance builds it once from the stored JSON.
 * Callers then change the public appInfo in place and call save, which writes the whole object
 * again. An edit made without save stays in memory only and is gone when the process ends.
 */
package com.calvenia.datacenter.proxy;

import android.text.TextUtils;

import com.calvenia.datacenter.proxy.beans.AppInfo;
import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

/**
 * The app's own settings (AppInfo), kept as Gson JSON in MMKV "data_center" under
 * "data_center_app_info". Loaded on first use; save() writes the current value back.
 */
public class AppProxy {
	private static volatile AppProxy instance;

	public AppInfo appInfo;

	public AppProxy() {
		AppInfo saved = null;
		// A missing key and an empty string both skip parsing, so a first start ends with a new
		// AppInfo.
		String json = MMKV.mmkvWithID("data_center").decodeString("data_center_app_info");
		if (!TextUtils.isEmpty(json)) {
			try {
				saved = new Gson().fromJson(json, AppInfo.class);
			} catch (RuntimeException e) {
				// A broken entry is replaced by the defaults.
				saved = null;
			}
		}
		// appInfo is never null after construction, because a parse failure or a stored JSON null
		// both fall back to the defaults.
		appInfo = saved == null ? new AppInfo() : saved;
	}

	/**
	 * Double-checked locking: the volatile field lets the unlocked check see a fully built
	 * instance, and the second check stops two threads that both saw null from each building one.
	 */
	public static AppProxy getInstance() {
		if (instance == null) {
			synchronized (AppProxy.class) {
				if (instance == null) {
					instance = new AppProxy();
				}
			}
		}
		return instance;
	}

	/**
	 * Persists appInfo.
	 */
	public void save() {
		MMKV.mmkvWithID("data_center").encode("data_center_app_info", new Gson().toJson(appInfo));
	}
}
