/*
 * Shared state only; subclasses open the database and set the fields.
 */
package com.calvenia.datacenter.db;

import androidx.room.RoomDatabase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds one Room database. database stays null until a subclass has opened it; useCount brackets
 * each DAO call so the database is not closed under a running call.
 */
public class BaseDatabaseHelper {
	public final AtomicInteger useCount = new AtomicInteger(0);
	/**
	 * volatile, so a database opened on one thread is visible to DAO calls on other threads.
	 */
	public volatile RoomDatabase database;
}
