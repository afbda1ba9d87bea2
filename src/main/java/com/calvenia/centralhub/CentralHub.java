/*
 * Keeps one static concurrent map from service interface to implementation. getService returns
 * null for an interface that has not been registered yet, so registration has to come before the
 * first lookup.
 */
package com.calvenia.centralhub;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Service registry: the app registers one implementation per service interface at start, and
 * every part looks it up by the interface.
 */
public final class CentralHub {
	private static final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

	private CentralHub() {
	}

	public static <T> void register(Class<T> service, T implementation) {
		// A second register for the same interface replaces the first implementation.
		services.put(service, implementation);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> service) {
		return (T) services.get(service);
	}
}
