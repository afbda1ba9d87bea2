/*
 * Stand-in for the Clash VPN core's service settings store (com.github.kr328.clash.service.store
 * .ServiceStore), which no registry serves. Written from the app's callers only; backed by
 * SharedPreferences.
 */
package com.github.kr328.clash.service.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.kr328.clash.service.model.AccessControlMode;

import java.util.HashSet;
import java.util.Set;

/**
 * The VPN's access-control settings: the mode and the selected package names.
 */
public class ServiceStore {

    private static final String KEY_MODE = "access_control_mode";
    private static final String KEY_PACKAGES = "access_control_packages";

    private final SharedPreferences preferences;

    public ServiceStore(Context context) {
        preferences = context.getSharedPreferences("clash_service", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode; AcceptAll until one is set.
     */
    public AccessControlMode getAccessControlMode() {
        String name = preferences.getString(KEY_MODE, AccessControlMode.AcceptAll.name());
        return AccessControlMode.valueOf(name);
    }

    public void setAccessControlMode(AccessControlMode mode) {
        preferences.edit().putString(KEY_MODE, mode.name()).commit();
    }

    /**
     * A copy of the selected package names; empty until some are set.
     */
    public Set<String> getAccessControlPackages() {
        return new HashSet<>(preferences.getStringSet(KEY_PACKAGES, new HashSet<String>()));
    }

    public void setAccessControlPackages(Set<String> packages) {
        preferences.edit().putStringSet(KEY_PACKAGES, new HashSet<>(packages)).commit();
    }
}
