/*
 * Immutable event whose ConfigBean is the base one, not the test ConfigBean of
 * TestConfigChangedEvent.
 */
package com.calvenia.datacenter.event;

import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;

/**
 * Posted when a different api config has been stored.
 */
public class ApiConfigChangedEvent {
	public final ConfigBean config;

	public ApiConfigChangedEvent(ConfigBean config) {
		this.config = config;
	}
}
