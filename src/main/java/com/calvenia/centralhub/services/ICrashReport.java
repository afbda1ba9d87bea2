/*
 * Service contract that CommonUtil looks up through CentralHub to report unexpected states.
 */
package com.calvenia.centralhub.services;

/**
 * Crash and error reporting, with user data attached to each report.
 */
public interface ICrashReport {
	void putUserData(String key, String value);

	void reportException(Exception e);

	void setUserId(String id);
}
