/*
 * No setter or constructor sets token; it comes only from the deserialized answer.
 */
package com.calvenia.datacenter.http.modules.base.user.passport.beans;

/**
 * Answer of a registration by phone: the session token.
 */
public class RegisterByPhoneBean {
	private String token;

	public String getToken() {
		return token;
	}
}
