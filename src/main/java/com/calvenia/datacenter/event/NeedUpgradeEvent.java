/*
 * Immutable event carrying the AndroidBean with the version, the notes and the forced flag.
 */
package com.calvenia.datacenter.event;

import com.calvenia.centralhub.services.config.beans.AndroidBean;

/**
 * Posted when the server says the app must be upgraded.
 */
public class NeedUpgradeEvent {
	public final AndroidBean update;

	public NeedUpgradeEvent(AndroidBean update) {
		this.update = update;
	}
}
