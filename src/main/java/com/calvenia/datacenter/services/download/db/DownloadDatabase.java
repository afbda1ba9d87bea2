/*
 * Room generates the body of this abstract class. recordDao hands out the generated TRecordDao
 * over the single t_record table, at schema version 1.
 */
package com.calvenia.datacenter.services.download.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.calvenia.datacenter.services.download.db.dao.TRecordDao;
import com.calvenia.datacenter.services.download.db.entity.TRecord;

/**
 * Room database of the download records.
 */
@Database(entities = {TRecord.class}, version = 1, exportSchema = false)
public abstract class DownloadDatabase extends RoomDatabase {
	public abstract TRecordDao recordDao();
}
