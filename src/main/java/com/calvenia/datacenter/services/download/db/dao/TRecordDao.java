/*
 * Room generates the SQL access to t_record from these annotations; each lookup returns the newest
 * matching row, or null when none matches.
 */
package com.calvenia.datacenter.services.download.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.calvenia.datacenter.services.download.db.entity.TRecord;

/**
 * The download records. Every query takes its values as parameters.
 */
@Dao
public interface TRecordDao {
	/**
	 * Both finders filter on columns that TRecord indexes and break ties by the highest id.
	 */
	@Query("SELECT * FROM t_record WHERE name = :name ORDER BY id DESC LIMIT 1")
	TRecord findByName(String name);

	@Query("SELECT * FROM t_record WHERE url = :url ORDER BY id DESC LIMIT 1")
	TRecord findByUrl(String url);

	@Query("DELETE FROM t_record WHERE id = :id")
	void deleteById(long id);

	/**
	 * REPLACE overwrites a row with the same primary key; the returned long is the row id.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	long insert(TRecord record);
}
