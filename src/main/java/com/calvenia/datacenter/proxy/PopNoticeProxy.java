/*
 * Keeps the popup notices and their show times for the process. The constructor reads the stored
 * JSON list once, callers edit the notices list in place, and save writes the whole list back as
 * JSON. A missing, empty or unparsable entry leaves the empty list.
 */
package com.calvenia.datacenter.proxy;

import android.text.TextUtils;

import com.calvenia.datacenter.proxy.beans.PopNoticeBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

/**
 * When each popup notice was last shown, kept in MMKV "data_center" / "data_center_pop_notices".
 * notices is never null.
 */
public class PopNoticeProxy {
	private static volatile PopNoticeProxy instance;

	public List<PopNoticeBean> notices = new ArrayList<>();

	public PopNoticeProxy() {
		String json = MMKV.mmkvWithID("data_center").decodeString("data_center_pop_notices");
		if (!TextUtils.isEmpty(json)) {
			try {
				// The TypeToken passes the element type to Gson, so the items come back as
				// PopNoticeBean objects rather than generic maps.
				List<PopNoticeBean> saved = new Gson().fromJson(json,
						new TypeToken<ArrayList<PopNoticeBean>>() {
						}.getType());
				// Gson returns null for the JSON text null, and this check keeps the empty default
				// in that case.
				if (saved != null) {
					notices = saved;
				}
			} catch (RuntimeException e) {
				// A broken entry gives an empty list, and the next save writes over it.
				notices = new ArrayList<>();
			}
		}
	}

	public static PopNoticeProxy getInstance() {
		if (instance == null) {
			synchronized (PopNoticeProxy.class) {
				if (instance == null) {
					instance = new PopNoticeProxy();
				}
			}
		}
		return instance;
	}

	/**
	 * Persists notices (a null list is stored as empty).
	 */
	public void save() {
		if (notices == null) {
			notices = new ArrayList<>();
		}
		MMKV.mmkvWithID("data_center").encode("data_center_pop_notices", new Gson().toJson(notices));
	}
}
