/*
 * Per-url state of a running download: the map of request blocks, the subscription that drives the
 * network call, its content type, and nextId, the counter that block ids come from.
 */
package com.calvenia.datacenter.services.download;

import com.calvenia.centralhub.services.IDownloader;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * One network download of a url, shared by every request for it. Each request is a block under
 * its own id; the download is disposed when the last block leaves. Guarded by
 * DownloaderImpl.tasksByUrl.
 */
public class DownloadingTask {
	public final Map<Long, DownloadingTaskBlock> blocks = new HashMap<>();
	/**
	 * Disposing this stops the one network call for every block at once.
	 */
	public final Disposable observer;
	public final int contentType;
	public long nextId = 0;

	public DownloadingTask(Disposable observer, int contentType) {
		this.observer = observer;
		this.contentType = contentType;
	}

	/**
	 * The listeners of one request.
	 */
	public static class DownloadingTaskBlock {
		public final IDownloader.ProgressListener progressListener;
		public final IDownloader.CompletionListener completionListener;

		/**
		 * Either listener may be null; the loops that notify blocks check each one before calling
		 * it.
		 */
		public DownloadingTaskBlock(IDownloader.ProgressListener progressListener,
				IDownloader.CompletionListener completionListener) {
			this.progressListener = progressListener;
			this.completionListener = completionListener;
		}
	}
}
