/*
 * Stand-in for the Clash VPN core service (the bound service behind com.github.kr328.clash
 * .service.remote.IClashManager, started and stopped by the app), which no registry serves.
 * Written from the app's callers only: it keeps the connection state, the profile and mode, the
 * selector choices and the access-control settings in process and opens no tunnel.
 */
package com.github.kr328.clash.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.github.kr328.clash.core.Clash;
import com.github.kr328.clash.service.remote.IClashManager;
import com.github.kr328.clash.service.store.ServiceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-process core: start/stop, running state with listeners, and the selector groups.
 */
public final class ClashCore implements IClashManager {

    /**
     * Told on the calling thread whenever the core starts or stops.
     */
    public interface Listener {
        void onStateChanged(boolean running);
    }

    private static final ClashCore INSTANCE = new ClashCore();

    private final Map<String, String> selections = new HashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private volatile String profile;
    private volatile String mode;

    private ClashCore() {
    }

    public static ClashCore getInstance() {
        return INSTANCE;
    }

    /**
     * The core's control interface (what the bound service hands out).
     */
    public IClashManager clash() {
        return this;
    }

    /**
     * Starts the VPN. Returns the system consent intent when the user has not yet allowed this
     * app to run a VPN (nothing is started then; launch the intent and call again on RESULT_OK),
     * or null once started.
     */
    public Intent start(Context context) {
        Intent consent = VpnService.prepare(context);
        if (consent != null) {
            return consent;
        }
        if (!running) {
            ServiceStore store = new ServiceStore(context);
            running = true;
            Clash.log("core started, access control " + store.getAccessControlMode()
                    + " " + store.getAccessControlPackages());
            notifyListeners();
        }
        return null;
    }

    /**
     * Stops the VPN; no-op when it is not running.
     */
    public void stop() {
        if (running) {
            running = false;
            Clash.log("core stopped");
            notifyListeners();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Sets the rule file (profile path) and the proxy mode ("global" or "rule") the core runs
     * with; both are kept and logged.
     */
    public void setProfile(String path, String mode) {
        profile = path;
        this.mode = mode;
        Clash.log("profile " + path + ", mode " + mode);
    }

    public String getProfile() {
        return profile;
    }

    public String getMode() {
        return mode;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The name last selected in {@code group}, or null.
     */
    public synchronized String getSelected(String group) {
        return selections.get(group);
    }

    @Override
    public synchronized boolean selectProxy(String group, String name) {
        if (group == null || name == null) {
            return false;
        }
        selections.put(group, name);
        Clash.log("select " + group + " -> " + name);
        return true;
    }

    private void notifyListeners() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(running);
        }
    }
}
