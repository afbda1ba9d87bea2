/*
 * Room maps each instance to a row of t_record through the private fields and their getters and
 * setters. The indices on url and name back the DAO's lookups by those columns, and each finder
 * returns the single row with the highest id.
 */
package com.calvenia.datacenter.services.download.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A finished download: its url, lower-cased name, content type and path relative to the
 * download directory.
 */
@Entity(tableName = "t_record", indices = {@Index("url"), @Index("name")})
public class TRecord {
	// A new object keeps 0 here, so Room assigns the next id on insert. The finders order by this
	// id to pick the newest row.
	@PrimaryKey(autoGenerate = true)
	private long id;
	@ColumnInfo(name = "url")
	private String url;
	@ColumnInfo(name = "name")
	private String name;
	@ColumnInfo(name = "content_type")
	private int contentType;
	@ColumnInfo(name = "path")
	private String path;
	@ColumnInfo(name = "create_time")
	private long createTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
