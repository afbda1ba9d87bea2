/*
 * Serves device ids: getOAID reads the Android id lazily inside a Single and gives an empty string
 * when it is null, while getMachineCode returns a guid kept under the key "guid" in the "common"
 * MMKV store, creating a random UUID on first use.
 */
package com.calvenia.vpn.service;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.services.IDeviceId;
import com.tencent.mmkv.MMKV;

import java.util.UUID;

import io.reactivex.Single;

/**
 * The device's ids. The machine code is the install's guid, made once (or handed over by a
 * migration) and kept; the OAID is the Android id.
 */
public class DeviceIdImpl implements IDeviceId {
	@SuppressLint("HardwareIds")
	@Override
	public Single<String> getOAID() {
		return Single.fromCallable(() -> {
			String id = Settings.Secure.getString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
			return id == null ? "" : id;
		});
	}

	@Override
	public synchronized String getMachineCode() {
		MMKV store = MMKV.mmkvWithID("common");
		String guid = store.decodeString("guid");
		if (TextUtils.isEmpty(guid)) {
			guid = UUID.randomUUID().toString();
			store.encode("guid", guid);
		}
		return guid;
	}

	@Override
	public void setGuid(String guid) {
		// Overwrites the stored guid; getMachineCode returns it from then on, or makes a fresh
		// UUID if it is empty.
		MMKV.mmkvWithID("common").encode("guid", guid);
	}
}
