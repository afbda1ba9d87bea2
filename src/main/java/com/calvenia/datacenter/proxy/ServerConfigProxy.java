/*
 * Provides the server config for the process. The constructor parses the stored JSON and builds a
 * default when nothing usable is stored, so serverConfig is never null once constructed. The
 * default is built as a JSON tree and mapped by Gson like a stored config, so it has the same
 * shape as one.
 */
package com.calvenia.datacenter.proxy;

import android.text.TextUtils;

import com.calvenia.centralhub.services.config.beans.ServerConfigBean;
import com.calvenia.datacenter.http.modules.Api;
import com.calvenia.datacenter.repository.ConfigListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.mmkv.MMKV;

/**
 * The server config. Loaded from MMKV "data_center" / "data_center_server_config_2"; with none
 * stored yet it starts as a default whose endpoints2 is the server-config URL list of the
 * server-address setting (Api.serverConfigUrls()), so the version check always has URLs to try.
 * MultiCallback kind 16 stores the fetched ones.
 */
public class ServerConfigProxy {
	private static volatile ServerConfigProxy instance;

	public ServerConfigBean serverConfig;
	public ConfigListener listener;

	public ServerConfigProxy() {
		String json = MMKV.mmkvWithID("data_center").decodeString("data_center_server_config_2");
		if (!TextUtils.isEmpty(json)) {
			try {
				serverConfig = new Gson().fromJson(json, ServerConfigBean.class);
			} catch (RuntimeException e) {
				serverConfig = null;
			}
		}
		// A config with no data object counts as unusable. For example, stored JSON {} parses to a
		// bean whose getData() is null and is replaced by the default.
		if (serverConfig == null || serverConfig.getData() == null) {
			serverConfig = createDefault();
		}
	}

	public static ServerConfigProxy getInstance() {
		if (instance == null) {
			synchronized (ServerConfigProxy.class) {
				if (instance == null) {
					instance = new ServerConfigProxy();
				}
			}
		}
		return instance;
	}

	/**
	 * {"data": {"endpoints2": [server-config URLs]}}, mapped like a fetched config.
	 */
	private static ServerConfigBean createDefault() {
		// Each URL becomes one string element, in the order Api.serverConfigUrls() returns them.
		// An empty list gives an empty endpoints2 array.
		JsonArray endpoints = new JsonArray();
		for (String url : Api.serverConfigUrls()) {
			endpoints.add(url);
		}
		JsonObject data = new JsonObject();
		data.add("endpoints2", endpoints);
		JsonObject root = new JsonObject();
		root.add("data", data);
		// Mapping from the tree rather than setting fields means the default uses the same JSON
		// field names a fetched config does.
		return new Gson().fromJson(root, ServerConfigBean.class);
	}
}
