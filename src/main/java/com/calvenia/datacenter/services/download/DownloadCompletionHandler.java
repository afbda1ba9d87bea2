/*
 * RxJava Consumer for a finished download. It inserts a TRecord with the url, lower-cased name,
 * content type, relative path and current time into the download database. It then takes every
 * waiting request for that url from ProgressTaskHelper and calls each completion listener with the
 * full path.
 */
package com.calvenia.datacenter.services.download;

import android.util.Log;

import com.calvenia.centralhub.services.IDownloader;
import com.calvenia.datacenter.db.BaseDatabaseHelper;
import com.calvenia.datacenter.services.download.db.DownloadDatabase;
import com.calvenia.datacenter.services.download.db.DownloadDatabaseHelper;
import com.calvenia.datacenter.services.download.db.entity.TRecord;

import io.reactivex.functions.Consumer;


/**
 * Success of a download (on the download scheduler): records the file, then tells every request
 * of the url. The value is the name the file was saved under (may be null).
 */
public final class DownloadCompletionHandler implements Consumer {
	public final DownloaderImpl owner;
	public final String url;
	public final int contentType;
	public final String relPath;
	public final String fullPath;

	public DownloadCompletionHandler(DownloaderImpl owner, String url, int contentType, String relPath,
			String fullPath) {
		this.owner = owner;
		this.url = url;
		this.contentType = contentType;
		this.relPath = relPath;
		this.fullPath = fullPath;
	}

	@Override
	public void accept(Object value) {
		// Any value that is not a String counts as no name.
		String name = value instanceof String ? (String) value : null;
		TRecord record = new TRecord();
		record.setUrl(url);
		// The name is stored lower-cased with the default locale, so for example Setup.APK becomes
		// setup.apk.
		record.setName(name == null ? null : name.toLowerCase());
		record.setContentType(contentType);
		record.setPath(relPath);
		record.setCreateTime(System.currentTimeMillis());
		BaseDatabaseHelper helper = DownloadDatabaseHelper.getInstance();
		// With no open database, no record is written, but the listeners below are still called.
		if (helper.database != null) {
			// useCount goes up before the insert and down in finally, so it stays balanced even
			// when the insert throws.
			helper.useCount.getAndIncrement();
			try {
				((DownloadDatabase) helper.database).recordDao().insert(record);
			} catch (RuntimeException e) {
				// The file is there; only the record is missing, so the next request downloads again.
				Log.e("com.calvenia.core.utils.CommonUtil", e.getLocalizedMessage(), e);
			} finally {
				helper.useCount.getAndDecrement();
			}
		}
		// Listeners run after the insert attempt and get the full path, not the relative path that
		// was stored.
		for (DownloadingTask.DownloadingTaskBlock block : ProgressTaskHelper.finishTask(owner, url)) {
			if (block.completionListener != null) {
				block.completionListener.onComplete(owner, fullPath);
			}
		}
	}
}
