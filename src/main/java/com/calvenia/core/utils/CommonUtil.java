/*
 * Wraps the message in an IllegalStateException and sends it to the crash-report service taken
 * from CentralHub.
 */
package com.calvenia.core.utils;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ICrashReport;

public class CommonUtil {
	/**
	 * Reports a state the code should never reach.
	 */
	public static void reportError(String message) {
		CentralHub.getService(ICrashReport.class).reportException(new IllegalStateException(message));
	}
}
