/*
 * Holds the last test config for the process. The constructor parses the stored JSON once, and a
 * parse failure leaves config null, as if nothing had been stored. The listener field only holds a
 * dispatcher for change events.
 */
package com.calvenia.datacenter.proxy;

import android.text.TextUtils;

import com.calvenia.datacenter.http.modules.base.base.test.beans.ConfigBean;
import com.calvenia.datacenter.repository.ConfigListener;
import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

/**
 * The test config (/api/base/test/config). config is null until one was loaded, now or in an
 * earlier run (MMKV "data_center" / "data_center_test_config"); MultiCallback kind 10 stores new
 * ones.
 */
public class TestConfigProxy {
	private static volatile TestConfigProxy instance;

	/**
	 * Null until a config is stored or assigned, so readers must check for null before use.
	 */
	public ConfigBean config;
	public ConfigListener listener;

	public TestConfigProxy() {
		String json = MMKV.mmkvWithID("data_center").decodeString("data_center_test_config");
		if (!TextUtils.isEmpty(json)) {
			try {
				config = new Gson().fromJson(json, ConfigBean.class);
			} catch (RuntimeException e) {
				config = null;
			}
		}
	}

	/**
	 * Double-checked locking on the volatile field, so only one instance is built.
	 */
	public static TestConfigProxy getInstance() {
		if (instance == null) {
			synchronized (TestConfigProxy.class) {
				if (instance == null) {
					instance = new TestConfigProxy();
				}
			}
		}
		return instance;
	}
}
