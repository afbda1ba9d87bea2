/*
 * Immutable event whose int type tells subscribers how to treat the login.
 */
package com.calvenia.datacenter.event;

/**
 * Posted when a user has logged in. type 0 keeps the current notices until they reload.
 */
public class LoginEvent {
	public final int type;

	public LoginEvent(int type) {
		this.type = type;
	}
}
