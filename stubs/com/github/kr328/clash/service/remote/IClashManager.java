/*
 * Stand-in for the Clash VPN core's remote service interface (com.github.kr328.clash.service
 * .remote.IClashManager), which no registry serves. Written from the app's callers only.
 */
package com.github.kr328.clash.service.remote;

import android.os.RemoteException;

/**
 * Control surface of the running core.
 */
public interface IClashManager {

    /**
     * Selects the proxy (or group) {@code name} inside the selector group {@code group}; true when
     * the core accepted the choice.
     */
    boolean selectProxy(String group, String name) throws RemoteException;
}
