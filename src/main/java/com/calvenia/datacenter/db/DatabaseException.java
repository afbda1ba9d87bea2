/*
 * Checked exception with only a message; this constructor attaches no cause.
 */
package com.calvenia.datacenter.db;

/**
 * A database step failed, or the database is not open yet.
 */
public class DatabaseException extends Exception {
	public DatabaseException(String message) {
		super(message);
	}
}
