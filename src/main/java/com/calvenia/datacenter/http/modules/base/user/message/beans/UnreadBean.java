/*
 * Holds one read-only count; no code here assigns it, so it comes only from the answer.
 */
package com.calvenia.datacenter.http.modules.base.user.message.beans;

/**
 * Unread message count: the number of unread messages.
 */
public class UnreadBean {
	private int unread;

	public int getUnread() {
		return unread;
	}
}
