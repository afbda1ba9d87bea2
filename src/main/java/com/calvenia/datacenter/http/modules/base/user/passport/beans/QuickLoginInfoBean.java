/*
 * No setter or constructor sets url; it comes only from the deserialized answer.
 */
package com.calvenia.datacenter.http.modules.base.user.passport.beans;

/**
 * Answer of /api/user/passport/quickLoginInfo: the page to open.
 */
public class QuickLoginInfoBean {
	private String url;

	public String getUrl() {
		return url;
	}
}
