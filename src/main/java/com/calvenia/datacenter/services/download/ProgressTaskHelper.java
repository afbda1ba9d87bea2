/*
 * Every operation is tied to one url key and the owning DownloaderImpl, and reaches the shared
 * maps through their own monitors. The record lookup runs synchronously on the subscribing thread
 * against the Room database, which must already be open. The error path first detaches the
 * download with finishTask and only then calls the listeners, with no lock held. Progress copies
 * the block list under tasksByUrl and calls the listeners after releasing it, so a listener never
 * runs inside a lock.
 */
package com.calvenia.datacenter.services.download;

import com.calvenia.centralhub.services.IDownloader;
import com.calvenia.datacenter.db.BaseDatabaseHelper;
import com.calvenia.datacenter.db.DatabaseException;
import com.calvenia.datacenter.services.download.db.DownloadDatabase;
import com.calvenia.datacenter.services.download.db.DownloadDatabaseHelper;
import com.calvenia.datacenter.services.download.db.entity.TRecord;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Works on the download of one url (key); the slot it is used in picks the job.
 * SingleOnSubscribe (queryRecord): emits the record of the url (NoSuchElementException when none).
 * Consumer (error of the download): ends the download and tells every request.
 * onProgress (progress of the download): tells every request.
 */
public final class ProgressTaskHelper implements SingleOnSubscribe, Consumer {
	public final DownloaderImpl owner;
	public final String key;

	public ProgressTaskHelper(DownloaderImpl owner, String key) {
		this.owner = owner;
		this.key = key;
	}

	@Override
	public void subscribe(SingleEmitter emitter) throws DatabaseException {
		BaseDatabaseHelper helper = DownloadDatabaseHelper.getInstance();
		// database is null until open() has run, so a lookup before that fails the Single with
		// DatabaseException rather than a NullPointerException.
		if (helper.database == null) {
			throw new DatabaseException("DB not open!");
		}
		// useCount is raised for the length of the query and lowered in finally, so the count is
		// restored even when the DAO throws.
		helper.useCount.getAndIncrement();
		TRecord record;
		try {
			// findByUrl returns the newest record for the url, the one with the highest id.
			record = ((DownloadDatabase) helper.database).recordDao().findByUrl(key);
		} finally {
			helper.useCount.getAndDecrement();
		}
		if (record == null) {
			emitter.onError(new NoSuchElementException("No download record of " + key));
		} else {
			emitter.onSuccess(record);
		}
	}

	@Override
	public void accept(Object value) {
		Throwable error = (Throwable) value;
		// finishTask has already removed the task, so a second error or progress tick finds
		// nothing to notify.
		for (DownloadingTask.DownloadingTaskBlock block : finishTask(owner, key)) {
			if (block.completionListener != null) {
				block.completionListener.onError(owner, error);
			}
		}
	}

	/**
	 * Progress of the network call, on its thread.
	 */
	public void onProgress(long bytesRead, long contentLength) {
		List<DownloadingTask.DownloadingTaskBlock> blocks;
		synchronized (owner.tasksByUrl) {
			DownloadingTask task = owner.tasksByUrl.get(key);
			if (task == null) {
				return;
			}
			// Copying under the lock lets the listeners run unlocked while blocks are added or
			// removed meanwhile, without a ConcurrentModificationException.
			blocks = new ArrayList<>(task.blocks.values());
		}
		for (DownloadingTask.DownloadingTaskBlock block : blocks) {
			if (block.progressListener != null) {
				block.progressListener.onProgress(bytesRead, contentLength);
			}
		}
	}

	/**
	 * Removes the download of url and the wrappers of its requests; returns its blocks. Takes
	 * tasksByUrl, then (not nested) wrappersById.
	 */
	public static List<DownloadingTask.DownloadingTaskBlock> finishTask(DownloaderImpl owner, String url) {
		List<DownloadingTask.DownloadingTaskBlock> blocks = new ArrayList<>();
		synchronized (owner.tasksByUrl) {
			DownloadingTask task = owner.tasksByUrl.remove(url);
			if (task != null) {
				blocks.addAll(task.blocks.values());
			}
		}
		String prefix = url + "_";
		synchronized (owner.wrappersById) {
			Iterator<DownloaderImpl.DownloadWrapper> iterator = owner.wrappersById.values().iterator();
			while (iterator.hasNext()) {
				DownloaderImpl.DownloadWrapper wrapper = iterator.next();
				// Example: for url "a_b", the key "a_b_7" matches because it starts with "a_b_"
				// and its last '_' is at index 3, the url length. "a_b_7_x" fails the second test,
				// and "a_bc_7" fails the first.
				if (wrapper.key != null && wrapper.key.startsWith(prefix)
						&& wrapper.key.lastIndexOf('_') == url.length()) {
					iterator.remove();
				}
			}
		}
		return blocks;
	}
}
