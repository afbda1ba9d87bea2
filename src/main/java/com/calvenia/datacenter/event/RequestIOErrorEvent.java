/*
 * Immutable event pairing the failed HttpBuilder with a key. HttpMethods passes the builder's
 * unresolved url as that key.
 */
package com.calvenia.datacenter.event;

import com.calvenia.datacenter.http.HttpBuilder;

/**
 * Posted when a request failed on the transport (no answer from the server).
 */
public class RequestIOErrorEvent {
	public final HttpBuilder builder;
	public final String key;

	public RequestIOErrorEvent(HttpBuilder builder, String key) {
		this.builder = builder;
		this.key = key;
	}
}
