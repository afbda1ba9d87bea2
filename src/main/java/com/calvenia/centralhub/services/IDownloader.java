/*
 * Download service contract: enqueue returns a long at once and reports later through two
 * callbacks, one for byte progress and one for the final path or error.
 */
package com.calvenia.centralhub.services;

import com.calvenia.datacenter.services.download.db.entity.TRecord;

import io.reactivex.Single;

/**
 * Downloads files into the download folder and remembers each finished download.
 */
public interface IDownloader {
	Single<TRecord> queryRecord(String key);

	String getLocalPath(String url);

	long enqueue(String url, String name, int contentType, ProgressListener progressListener,
			CompletionListener listener);

	/**
	 * Gets the downloader that produced the outcome, together with either the full local path or
	 * the failure.
	 */
	interface CompletionListener {
		void onComplete(IDownloader downloader, String fullPath);

		void onError(IDownloader downloader, Throwable e);
	}

	interface ProgressListener {
		void onProgress(long done, long total);
	}
}
