/*
 * No setter or constructor sets token; it comes only from the deserialized answer.
 */
package com.calvenia.datacenter.http.modules.base.user.passport.beans;

/**
 * Answer of a registration request: the session token.
 */
public class RegisterBean {
	private String token;

	public String getToken() {
		return token;
	}
}
