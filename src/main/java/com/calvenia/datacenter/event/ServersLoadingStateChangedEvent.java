/*
 * Immutable event with the loading state as an int; only 3 has a meaning stated here.
 */
package com.calvenia.datacenter.event;

/**
 * Posted when the loading state of the server list changes (3 = failed).
 */
public class ServersLoadingStateChangedEvent {
	public final int state;

	public ServersLoadingStateChangedEvent(int state) {
		this.state = state;
	}
}
