/*
 * Holds the single token read from a not-registered answer; there is no setter.
 */
package com.calvenia.datacenter.http.modules.base.beans;

/**
 * data of ApiException code 107 (not registered): the token that registration continues with.
 */
public class NotRegisterBean {
	private String token;

	public String getToken() {
		return token;
	}
}
