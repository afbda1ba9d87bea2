/*
 * Stand-in for MMKV (com.tencent:mmkv, com.tencent.mmkv.MMKV). The served library needs Android
 * native code that cannot load on a host JVM, so this class keeps MMKV's method names for the
 * members the app calls and stores each MMKV instance in a SharedPreferences file of the same id.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

/**
 * One key-value store per id, backed by SharedPreferences of the blankj application context.
 * Writes are committed at once, so the boolean a writer returns is the commit result.
 */
public class MMKV {

    private final SharedPreferences preferences;

    private MMKV(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The store with the given id.
     */
    public static MMKV mmkvWithID(String mmapID) {
        // Works without any earlier MMKV.initialize call, unlike MMKV, which throws
        // IllegalStateException then; each id maps to the SharedPreferences file mmkv_ plus that
        // id.
        return new MMKV(Utils.getApp().getSharedPreferences("mmkv_" + mmapID, Context.MODE_PRIVATE));
    }

    public boolean encode(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean encode(String key, int value) {
        return preferences.edit().putInt(key, value).commit();
    }

    /**
     * The string under the key, or null.
     */
    public String decodeString(String key) {
        return preferences.getString(key, null);
    }

    public int decodeInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void removeValueForKey(String key) {
        preferences.edit().remove(key).commit();
    }
}
