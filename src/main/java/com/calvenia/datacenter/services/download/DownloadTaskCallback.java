/*
 * Three callback roles share one class, and each interface method casts first and second to the
 * types its role needs. accept puts one page of the balance log into the adapter and refresh
 * layout of a BalanceDetailActivity. apply saves a downloaded response body to the path held in
 * first and maps it to a result value. onProgress passes network progress on to a
 * ProgressTaskHelper for as long as an AtomicBoolean flag stays false.
 */
package com.calvenia.datacenter.services.download;

import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.account.beans.LogsBean;
import com.calvenia.vpn.ui.BalanceDetailActivity;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.blankj.utilcode.util.FileIOUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import okhttp3.ResponseBody;

/**
 * Merged callback holder; kind (the first argument) chooses the body.
 */
public final class DownloadTaskCallback implements Consumer, Function, HttpBuilder.ProgressListener {
	/**
	 * Entries per page of the balance log.
	 */
	public static final int PAGE_SIZE = 20;
	public final int kind;
	/**
	 * Depends on the role: the activity in accept, the target file path in apply, and the ended
	 * flag in onProgress.
	 */
	public final Object first;
	/**
	 * In accept, null marks the first page. In apply, a non-null value is returned in place of the
	 * file name. In onProgress, it is the helper that spreads progress to every request.
	 */
	public final Object second;

	public DownloadTaskCallback(int kind, Object first, Object second) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	/**
	 * Kind 9: a page of the balance log. The first page replaces the list, later ones append; a
	 * short page means there is no more.
	 */
	@Override
	public final void accept(Object value) {
		BalanceDetailActivity activity = (BalanceDetailActivity) first;
		List<LogsBean.LogBean> list = ((LogsBean) value).getList();
		// A first page replaces the whole list, so a refresh drops the old rows. On a later page,
		// a null list leaves the adapter unchanged.
		if (second == null) {
			activity.adapter.setList(list);
		} else if (list != null) {
			activity.adapter.addData(list);
		}
		// Example: a page of 20 entries keeps loading open, while 13 entries or a null list closes
		// it. A full later page leaves the flag as the first page set it.
		if (list == null || list.size() < PAGE_SIZE) {
			activity.refreshLayout.setNoMoreData(true);
		} else if (second == null) {
			activity.refreshLayout.setNoMoreData(false);
		}
	}

	/**
	 * Kind 15: writes the downloaded body to its file; the result is the file's name.
	 */
	@Override
	public final Object apply(Object value) throws Exception {
		File file = new File((String) first);
		try (InputStream in = ((ResponseBody) value).byteStream()) {
			// writeFileFromIS reports failure by returning false. Turning that into an exception
			// fails the chain instead of handing on the name of a file that was not written;
			// try-with-resources closes the stream either way.
			if (!FileIOUtils.writeFileFromIS(file, in)) {
				throw new Exception("write download file failed");
			}
		}
		return second == null ? file.getName() : second;
	}

	/**
	 * Kind 16: progress goes to the waiting requests until the download has ended.
	 */
	@Override
	public final void onProgress(long bytesRead, long contentLength) {
		// The flag is read on every progress tick from the network thread, so once it is set,
		// later ticks are dropped.
		if (!((AtomicBoolean) first).get()) {
			((ProgressTaskHelper) second).onProgress(bytesRead, contentLength);
		}
	}
}
