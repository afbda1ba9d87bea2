/*
 * Immutable holder whose value may be null. EMPTY is a shared instance holding null.
 */
package com.calvenia.core;

/**
 * A value that may be absent, for Rx streams, which carry no null.
 */
public class Optional<T> {
	public static final Optional EMPTY = new Optional<>(null);
	private final T value;

	public Optional(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}
}
