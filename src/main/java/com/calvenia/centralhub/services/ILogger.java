/*
 * Service contract: error carries a Throwable along with the tag and message, while info carries
 * text only.
 */
package com.calvenia.centralhub.services;

/**
 * The app's log.
 */
public interface ILogger {
	void info(String tag, String msg);

	void error(String tag, String msg, Throwable t);
}
