/*
 * Lets a lambda change an int it has captured, because captured locals must be effectively final.
 */
package com.calvenia.core;

/**
 * A mutable int shared by callbacks.
 */
public class Wrapper {
	public int value;

	public Wrapper(int value) {
		this.value = value;
	}
}
