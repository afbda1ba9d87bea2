/*
 * Shared download flow for the rule-file subclasses, which supply only the file name and the
 * AppInfo slot for the last url that loaded. start() resolves the url and startLoad runs two
 * RetryMapper steps, whose success or failure goes to RetryConsumer. createLoader checks the file
 * on disk and onLoadResult persists the url when it changes. DownloadCallback bridges the
 * downloader's listener to an Rx emitter. Only one load is live at a time, because each startLoad
 * disposes the previous subscription.
 */
package com.calvenia.datacenter.manager;

import android.text.TextUtils;

import com.calvenia.centralhub.services.IDownloader;
import com.calvenia.core.Optional;
import com.calvenia.datacenter.http.HttpMethods;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.proxy.beans.AppInfo;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Objects;

/**
 * Base of the rule-file managers. start() downloads the rule file (RetryMapper: download, then
 * check), up to three attempts (RetryConsumer). The file is taken from the API server's
 * "/rules/&lt;fileName&gt;"; with no API server set, the last url that loaded is used again.
 */
public abstract class BaseDownloadManager {
	public final String tag;
	/**
	 * The loaded rule file; null until a load succeeded.
	 */
	public String currentPath;
	/**
	 * Subscription of the running attempt, disposed and replaced by every startLoad.
	 */
	public Disposable loadObserver;

	public BaseDownloadManager(String tag) {
		this.tag = tag;
	}

	/**
	 * Name of the rule file under "/rules/".
	 */
	public abstract String getFileName();

	/**
	 * The url kept in AppInfo as the last that loaded.
	 */
	public abstract String getLastSuccessUrl(AppInfo appInfo);

	public abstract void setLastSuccessUrl(AppInfo appInfo, String url);

	public void start() {
		String url;
		try {
			// resolveUrl throws ApiException when it cannot build the url. Only that exception
			// triggers the fallback; other exceptions propagate out of start().
			url = HttpMethods.getInstance().resolveUrl("/rules/" + getFileName());
		} catch (ApiException e) {
			url = getLastSuccessUrl(AppProxy.getInstance().appInfo);
		}
		// A null or empty url, with no server and nothing loaded before, means no attempt is made
		// and currentPath stays as it was.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// First attempt, so no attempts come before it.
		startLoad(0, url);
	}

	/**
	 * One attempt; retryTime counts the attempts before it.
	 */
	public final void startLoad(int retryTime, String url) {
		// Disposing stops the previous attempt's chain, so its consumers cannot report after the
		// new attempt has started.
		if (loadObserver != null) {
			loadObserver.dispose();
			loadObserver = null;
		}
		// Both RetryMapper steps share url and run in order, kind 0 then kind 1. If either fails,
		// the chain skips to RetryConsumer kind 1 with the same retryTime.
		loadObserver = Single.just(Optional.EMPTY)
				.flatMap(new RetryMapper(this, url, 0))
				.flatMap(new RetryMapper(this, url, 1))
				.subscribe(new RetryConsumer(this, retryTime, url, 0), new RetryConsumer(this, retryTime, url, 1));
	}

	/**
	 * Checks the downloaded file at path: an empty or missing file fails with
	 * datacenter_download_content_invalid (ManagerCallback).
	 */
	public Single<?> createLoader(String path) {
		// subscribeOn moves the subscription to the io scheduler, but the file check below runs
		// now, on the caller's thread, when createLoader is called.
		Single<String> source = Single.just(path).subscribeOn(Schedulers.io());
		File file = new File(path);
		// isFile is false for a missing path or a directory. A zero-length file also fails, for
		// example a 0-byte download; a 1-byte file passes.
		if (!file.isFile() || file.length() == 0) {
			return source.map(new ManagerCallback(this, 2));
		}
		// The path is passed on unchanged.
		return source;
	}

	/**
	 * url has loaded: it is kept in AppInfo.
	 */
	public void onLoadResult(String url) {
		AppProxy proxy = AppProxy.getInstance();
		AppInfo appInfo = proxy.appInfo;
		// Saves only on a change, so repeated loads from the same url write nothing.
		if (!Objects.equals(getLastSuccessUrl(appInfo), url)) {
			setLastSuccessUrl(appInfo, url);
			proxy.save();
		}
	}

	public void setCurrentPath(String value) {
		currentPath = value;
	}

	/**
	 * Hands the downloader's result to the emitter: the local path, or the error.
	 */
	public static class DownloadCallback implements IDownloader.CompletionListener {
		public final SingleEmitter emitter;

		public DownloadCallback(SingleEmitter emitter) {
			this.emitter = emitter;
		}

		@Override
		public void onComplete(IDownloader downloader, String path) {
			// Hands the local path downstream; a later call on an emitter that has already
			// finished is ignored.
			emitter.onSuccess(path);
		}

		@Override
		public void onError(IDownloader downloader, Throwable error) {
			// tryOnError returns false instead of routing the error to RxJava's global handler
			// when the Single is already finished or disposed.
			emitter.tryOnError(error);
		}
	}
}
