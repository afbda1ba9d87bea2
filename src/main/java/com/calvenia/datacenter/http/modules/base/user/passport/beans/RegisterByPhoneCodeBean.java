/*
 * No setter or constructor sets token, so it comes only from the deserialized answer.
 */
package com.calvenia.datacenter.http.modules.base.user.passport.beans;

/**
 * Answer of /api/user/passport/registerByPhoneCode: the session token.
 */
public class RegisterByPhoneCodeBean {
	private String token;

	public String getToken() {
		return token;
	}
}
