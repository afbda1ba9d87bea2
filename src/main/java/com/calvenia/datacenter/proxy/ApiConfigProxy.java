/*
 * Creates one proxy lazily using double-checked locking. The constructor is the only place here
 * that reads the saved JSON, parsing it once with Gson.
 */
package com.calvenia.datacenter.proxy;

import android.text.TextUtils;

import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.repository.ConfigListener;
import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

/**
 * The api config (/api/base/config). config is null until one was loaded, now or in an earlier
 * run (MMKV "data_center" / "data_center_api_config_8"); MultiCallback kind 11 stores new ones.
 */
public class ApiConfigProxy {
	private static volatile ApiConfigProxy instance;

	public ConfigBean config;
	public ConfigListener listener;

	public ApiConfigProxy() {
		String json = MMKV.mmkvWithID("data_center").decodeString("data_center_api_config_8");
		// An empty or absent string skips parsing and leaves config null.
		if (!TextUtils.isEmpty(json)) {
			try {
				config = new Gson().fromJson(json, ConfigBean.class);
			} catch (RuntimeException e) {
				config = null;
			}
		}
	}

	public static ApiConfigProxy getInstance() {
		if (instance == null) {
			synchronized (ApiConfigProxy.class) {
				if (instance == null) {
					instance = new ApiConfigProxy();
				}
			}
		}
		return instance;
	}
}
