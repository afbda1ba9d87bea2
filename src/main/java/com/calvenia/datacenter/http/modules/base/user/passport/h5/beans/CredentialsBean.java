/*
 * Holds one token with no setter, so it comes only from the deserialized answer.
 */
package com.calvenia.datacenter.http.modules.base.user.passport.h5.beans;

/**
 * Answer of /api/user/passport/h5/credentials: a token appended to a web page address.
 */
public class CredentialsBean {
	private String token;

	public String getToken() {
		return token;
	}
}
