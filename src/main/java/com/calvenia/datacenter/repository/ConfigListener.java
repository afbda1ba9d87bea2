/*
 * Only carries the dispatcher whose bus receives config change events; it does no work itself.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.datacenter.base.EventDispatcher;

/**
 * Set on the config proxies; a changed config is posted on the bus of dispatcher.
 */
public class ConfigListener {
	public final EventDispatcher dispatcher;

	public ConfigListener(EventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
}
