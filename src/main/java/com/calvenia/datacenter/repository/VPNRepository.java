/*
 * Reads and writes the VPN choices on the shared AppInfo. Each setter compares the new value with
 * the stored one and only changes and saves on a difference. Route and mode changes then post an
 * event on this repository's bus, so setting the same value twice saves and posts once.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.datacenter.event.RouteChangedEvent;
import com.calvenia.datacenter.event.VPNModeChangedEvent;
import com.calvenia.datacenter.manager.AccountManager;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.proxy.beans.AppInfo;

import java.util.Objects;

/**
 * The VPN choices kept in AppInfo (route, proxy mode, active server). Its bus carries the route,
 * mode, servers-loading and account events.
 */
public class VPNRepository extends BaseRepository {
	public static VPNRepository instance;

	public static VPNRepository getInstance() {
		if (instance == null) {
			instance = new VPNRepository();
		}
		return instance;
	}

	/**
	 * 0 is the "out" route, any other value the "in" route.
	 */
	public static int getRoute() {
		// Read through AppProxy on every call, so it reflects a setter call at once.
		return AppProxy.getInstance().appInfo.getRoute();
	}

	/**
	 * Saves the route and posts RouteChangedEvent when it changes.
	 */
	public static void setRoute(int route) {
		AppProxy proxy = AppProxy.getInstance();
		AppInfo appInfo = proxy.appInfo;
		if (appInfo.getRoute() != route) {
			appInfo.setRoute(route);
			// Saved before the event is posted, so subscribers and a later start both read the new
			// route.
			proxy.save();
			getInstance().getEventBus().post(new RouteChangedEvent(route));
		}
	}

	/**
	 * Saves the server the core now uses.
	 */
	public static void setActiveServer(AppInfo.ServerBean server) {
		AppProxy proxy = AppProxy.getInstance();
		AppInfo appInfo = proxy.appInfo;
		// Compared with ServerBean's equals, and null on either side is handled. Unlike the route
		// and the mode, no event is posted for a server change.
		if (!Objects.equals(appInfo.getVpnServer(), server)) {
			appInfo.setVpnServer(server);
			proxy.save();
		}
	}

	/**
	 * Reloads the account info (expiry, traffic, billing) from the server.
	 */
	public static void fetchAccountCostInfo() {
		// Only delegates; no event is posted here.
		AccountManager.getInstance().refreshAccountInfo();
	}

	/**
	 * Saves the proxy mode ("global" or "rule") and posts VPNModeChangedEvent when it changes.
	 */
	public final void setVpnMode(String mode) {
		AppProxy proxy = AppProxy.getInstance();
		AppInfo appInfo = proxy.appInfo;
		if (!Objects.equals(appInfo.getVpnMode2(), mode)) {
			appInfo.setVpnMode2(mode);
			proxy.save();
			// Posted on the same bus as the route event, through the inherited getEventBus.
			getEventBus().post(new VPNModeChangedEvent(mode));
		}
	}
}
