/*
 * Immutable event carrying the unread count after the change, not the size of the change.
 */
package com.calvenia.datacenter.event;

/**
 * Posted when the number of unread messages changes.
 */
public class MessageUnreadNumChangedEvent {
	public final int unreadNum;

	public MessageUnreadNumChangedEvent(int unreadNum) {
		this.unreadNum = unreadNum;
	}
}
