/*
 * No setter or constructor sets token; it comes only from the deserialized answer.
 */
package com.calvenia.datacenter.http.modules.base.user.passport.beans;

/**
 * Answer of /api/user/passport/loginByGoogle: the session token.
 */
public class LoginByGoogleBean {
	private String token;

	public String getToken() {
		return token;
	}
}
