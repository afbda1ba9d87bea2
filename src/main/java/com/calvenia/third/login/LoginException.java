/*
 * Checked exception that pairs an int code with its message, so callers can branch on the code.
 */
package com.calvenia.third.login;

/**
 * A third-party sign-in that failed; code 1 means the user cancelled it.
 */
public class LoginException extends Exception {
	public final int code;

	public LoginException(int code, String message) {
		super(message);
		this.code = code;
	}
}
