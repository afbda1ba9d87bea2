/*
 * Gives the rest of the app the IClashManager from the ClashCore singleton, with a single static
 * call.
 */
package com.calvenia.vpn.util;

import com.github.kr328.clash.service.ClashCore;
import com.github.kr328.clash.service.remote.IClashManager;

/**
 * Access to the Clash core service.
 */
public class RemoteUtil {
	public static IClashManager getClashManager() {
		return ClashCore.getInstance().clash();
	}
}
