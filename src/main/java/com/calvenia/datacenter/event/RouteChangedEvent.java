/*
 * Immutable event carrying the new route code as a plain int.
 */
package com.calvenia.datacenter.event;

/**
 * Posted when the route (0 out, other in) changes.
 */
public class RouteChangedEvent {
	public final int route;

	public RouteChangedEvent(int route) {
		this.route = route;
	}
}
