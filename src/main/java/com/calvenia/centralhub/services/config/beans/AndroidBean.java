/*
 * Gson-filled bean with getters only. HttpMethods maps the data of a code-102 answer to it and
 * passes it to the upgrade listeners.
 */
package com.calvenia.centralhub.services.config.beans;

/**
 * The newest Android version in the server config.
 */
public class AndroidBean {
	/**
	 * No setters exist, so Gson fills these fields by reflection, and a missing key leaves 0, null
	 * or false.
	 */
	private int versionCode;
	private String versionName;
	private String content;
	private boolean must;

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getContent() {
		return content;
	}

	/**
	 * True when the upgrade is forced.
	 */
	public boolean getMust() {
		return must;
	}

	@Override
	public String toString() {
		return "AndroidBean{versionCode=" + versionCode + ", versionName='" + versionName + "', must=" + must
				+ ", content='" + content + "'}";
	}
}
