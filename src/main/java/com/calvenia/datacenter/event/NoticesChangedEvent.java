/*
 * Immutable event; the NoticesBean reference is stored as given, not copied.
 */
package com.calvenia.datacenter.event;

import com.calvenia.datacenter.http.modules.base.hall.beans.NoticesBean;

/**
 * Posted when the notice list changes.
 */
public class NoticesChangedEvent {
	public final NoticesBean notices;

	public NoticesChangedEvent(NoticesBean notices) {
		this.notices = notices;
	}
}
