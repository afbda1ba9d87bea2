/*
 * Immutable event holding the test ConfigBean, a different type from the one in
 * ApiConfigChangedEvent that shares its simple name.
 */
package com.calvenia.datacenter.event;

import com.calvenia.datacenter.http.modules.base.base.test.beans.ConfigBean;

/**
 * Posted when a different test config has been stored.
 */
public class TestConfigChangedEvent {
	public final ConfigBean config;

	public TestConfigChangedEvent(ConfigBean config) {
		this.config = config;
	}
}
