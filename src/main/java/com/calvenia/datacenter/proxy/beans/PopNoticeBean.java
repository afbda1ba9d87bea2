/*
 * Pairs one notice with the time it was last shown, as kept in the stored popup list. The
 * no-argument constructor lets Gson build it from JSON.
 */
package com.calvenia.datacenter.proxy.beans;

import com.calvenia.datacenter.http.modules.base.hall.beans.NoticesBean;

/**
 * A popup notice and the server time (ms) it was last shown; 0 = not shown since it changed.
 */
public class PopNoticeBean {
	private NoticesBean.NoticeBean notice;
	private long showTime;

	public PopNoticeBean() {
	}

	/**
	 * A notice added this way starts with show time 0, meaning not shown yet.
	 */
	public PopNoticeBean(NoticesBean.NoticeBean notice) {
		this(notice, 0L);
	}

	public PopNoticeBean(NoticesBean.NoticeBean notice, long showTime) {
		this.notice = notice;
		this.showTime = showTime;
	}

	public NoticesBean.NoticeBean getNotice() {
		return notice;
	}

	public long getShowTime() {
		return showTime;
	}

	public void setShowTime(long showTime) {
		this.showTime = showTime;
	}
}
