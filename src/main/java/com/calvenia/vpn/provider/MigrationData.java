/*
 * Plain holder of a token, a guid and an auto-guest flag, exposing getters only; nothing in this
 * class sets the fields.
 */
package com.calvenia.vpn.provider;

/**
 * The session an earlier install hands over through its migration data provider.
 */
public class MigrationData {
	private String token;
	private String guid;
	private boolean hasAutoGuestLoggedIn;

	public String getToken() {
		return token;
	}

	public String getGuid() {
		return guid;
	}

	public boolean isHasAutoGuestLoggedIn() {
		return hasAutoGuestLoggedIn;
	}
}
