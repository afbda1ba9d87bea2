/*
 * Holds the arguments of one request so that DownloaderImpl.startDownload can be called later as
 * an Action. run is its only behaviour, and it touches the owner's wrappersById map.
 */
package com.calvenia.datacenter.services.download;

import com.calvenia.centralhub.services.IDownloader;

import io.reactivex.functions.Action;

/**
 * Runs an enqueued request on the download scheduler. The key of the started download goes into
 * the request's wrapper, so cancelById can reach it; a request that ended at once (null key)
 * drops its wrapper.
 */
public final class DownloadTaskRunner implements Action {
	public final DownloaderImpl owner;
	public final long reqId;
	public final String url;
	public final String name;
	public final int contentType;
	public final IDownloader.ProgressListener progressListener;
	public final IDownloader.CompletionListener completionListener;

	public DownloadTaskRunner(DownloaderImpl owner, long reqId, String url, String name, int contentType,
			IDownloader.ProgressListener progressListener, IDownloader.CompletionListener completionListener) {
		this.owner = owner;
		this.reqId = reqId;
		this.url = url;
		this.name = name;
		this.contentType = contentType;
		this.progressListener = progressListener;
		this.completionListener = completionListener;
	}

	@Override
	public void run() {
		// The call is made before wrappersById is taken, so the lock covers only the map update.
		String key = owner.startDownload(url, name, contentType, progressListener, completionListener);
		synchronized (owner.wrappersById) {
			if (key == null) {
				owner.wrappersById.remove(reqId);
			} else {
				// The wrapper may already be gone, for instance after a cancel; a missing entry
				// stays missing and is not recreated.
				DownloaderImpl.DownloadWrapper wrapper = owner.wrappersById.get(reqId);
				if (wrapper != null) {
					wrapper.key = key;
				}
			}
		}
	}
}
