/*
 * Service contract with one call, show, looked up through CentralHub by interface.
 */
package com.calvenia.centralhub.services;

/**
 * A loading indicator over the current screen.
 */
public interface ILoading {
	void show();
}
