/*
 * Gson-filled wrapper around the Android version bean; getAndroid is null when the key is absent.
 */
package com.calvenia.centralhub.services.config.beans;

public class VersionBean {
	private AndroidBean android;

	public AndroidBean getAndroid() {
		return android;
	}
}
