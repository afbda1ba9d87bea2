/*
 * Lazily created singleton over BaseDatabaseHelper; its database field stays null until open
 * builds the Room database and forces the file open.
 */
package com.calvenia.datacenter.services.download.db;

import androidx.room.Room;

import com.blankj.utilcode.util.Utils;
import com.calvenia.datacenter.db.BaseDatabaseHelper;

/**
 * Holds the download database. It is opened once, on the download scheduler
 * (CredentialEmitter kind 14 calls open()); until then database is null.
 */
public class DownloadDatabaseHelper extends BaseDatabaseHelper {
	public static final String DB_NAME = "calvenia_download.db";
	private static volatile DownloadDatabaseHelper instance;

	public static DownloadDatabaseHelper getInstance() {
		// Double-checked locking: volatile on instance makes the fully built helper visible to
		// threads that skip the lock.
		if (instance == null) {
			synchronized (DownloadDatabaseHelper.class) {
				if (instance == null) {
					instance = new DownloadDatabaseHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * Opens the database unless it is open already.
	 */
	public synchronized DownloadDatabase open() {
		// The method is synchronized on the helper, so racing callers build the database once, and
		// later calls return that same instance.
		if (database == null) {
			DownloadDatabase db = Room.databaseBuilder(Utils.getApp(), DownloadDatabase.class, DB_NAME).build();
			// Opens the file now, so a broken database fails here and not in a later lookup.
			db.getOpenHelper().getWritableDatabase();
			database = db;
		}
		return (DownloadDatabase) database;
	}
}
