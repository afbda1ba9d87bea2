/*
 * Service contract: isInstalled and isBindable answer at once, while install runs asynchronously
 * through a Single.
 */
package com.calvenia.centralhub.services;

import io.reactivex.Single;

/**
 * Installs the app's local files (rules, core data) on first start.
 */
public interface IInstallHelper {
	boolean isInstalled();

	Single<?> install();

	boolean isBindable();
}
