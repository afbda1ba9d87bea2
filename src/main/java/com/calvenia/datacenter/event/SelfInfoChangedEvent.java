/*
 * Immutable event; ToastErrorConsumer posts it on the SelfRepository bus with the InfoBean it
 * receives.
 */
package com.calvenia.datacenter.event;

import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;

/**
 * Posted when the cached user info changes.
 */
public class SelfInfoChangedEvent {
	public final InfoBean userInfo;

	public SelfInfoChangedEvent(InfoBean userInfo) {
		this.userInfo = userInfo;
	}
}
