/*
 * Immutable event carrying the whole stored ServerConfigBean; subscribers reach its parts through
 * getData.
 */
package com.calvenia.datacenter.event;

import com.calvenia.centralhub.services.config.beans.ServerConfigBean;

/**
 * Posted when a new server config has been stored.
 */
public class ServerConfigChangedEvent {
	public final ServerConfigBean serverConfig;

	public ServerConfigChangedEvent(ServerConfigBean serverConfig) {
		this.serverConfig = serverConfig;
	}
}
