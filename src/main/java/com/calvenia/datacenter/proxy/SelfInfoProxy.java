/*
 * Holds the login session for the process in memory and copies each change to MMKV straight away.
 * The constructor reads the three keys once. Each setter assigns its field before it writes, so
 * other code reading the public fields sees the new value. setInfo then passes the same value to
 * the listener, including null when the info is cleared.
 */
package com.calvenia.datacenter.proxy;

import android.text.TextUtils;

import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

/**
 * The logged-in user: session token, cached user info and own invite code, kept in MMKV
 * "data_center" ("data_center_token", "data_center_self_info", "data_center_self_code").
 */
public class SelfInfoProxy {
	private static volatile SelfInfoProxy instance;

	/**
	 * Token sent as the "token" header; null or empty when nobody is logged in.
	 */
	public String token;
	/**
	 * From the last setInfo or the stored JSON; null when nothing was stored or the JSON could not
	 * be parsed.
	 */
	public InfoBean userInfo;
	/**
	 * Own invite code as last set or read at start; may be null.
	 */
	public String selfCode;
	/**
	 * Told about every new user info (SelfRepository installs it).
	 */
	public Listener listener;

	public SelfInfoProxy() {
		MMKV mmkv = MMKV.mmkvWithID("data_center");
		// The token and the code are plain strings, so they are taken as stored, with no parsing.
		token = mmkv.decodeString("data_center_token");
		selfCode = mmkv.decodeString("data_center_self_code");
		String json = mmkv.decodeString("data_center_self_info");
		if (!TextUtils.isEmpty(json)) {
			try {
				userInfo = new Gson().fromJson(json, InfoBean.class);
			} catch (RuntimeException e) {
				userInfo = null;
			}
		}
	}

	public static SelfInfoProxy getInstance() {
		if (instance == null) {
			synchronized (SelfInfoProxy.class) {
				if (instance == null) {
					instance = new SelfInfoProxy();
				}
			}
		}
		return instance;
	}

	/**
	 * Stores the token (null or empty clears it).
	 */
	public void setToken(String token) {
		this.token = token;
		MMKV mmkv = MMKV.mmkvWithID("data_center");
		if (TextUtils.isEmpty(token)) {
			mmkv.removeValueForKey("data_center_token");
		} else {
			mmkv.encode("data_center_token", token);
		}
	}

	/**
	 * Stores the user info (null clears it) and tells the listener.
	 */
	public void setInfo(InfoBean info) {
		this.userInfo = info;
		MMKV mmkv = MMKV.mmkvWithID("data_center");
		if (info == null) {
			mmkv.removeValueForKey("data_center_self_info");
		} else {
			mmkv.encode("data_center_self_info", new Gson().toJson(info));
		}
		// The field is read once into a local, so the null check and the call use the same
		// listener even if another thread replaces it in between.
		Listener current = listener;
		if (current != null) {
			current.onSelfInfoChanged(info);
		}
	}

	public void setSelfCode(String selfCode) {
		this.selfCode = selfCode;
		// A null code is written as an empty string. The field holds null until the next start,
		// which reads the empty string back.
		MMKV.mmkvWithID("data_center").encode("data_center_self_code", selfCode == null ? "" : selfCode);
	}

	/**
	 * Called synchronously from setInfo, on the caller's thread, after the new value is stored.
	 */
	public interface Listener {
		void onSelfInfoChanged(InfoBean info);
	}
}
