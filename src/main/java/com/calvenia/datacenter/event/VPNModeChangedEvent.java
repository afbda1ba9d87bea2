/*
 * Immutable event carrying the new VPN mode as a string.
 */
package com.calvenia.datacenter.event;

/**
 * Posted when the VPN mode changes.
 */
public class VPNModeChangedEvent {
	public final String mode;

	public VPNModeChangedEvent(String mode) {
		this.mode = mode;
	}
}
