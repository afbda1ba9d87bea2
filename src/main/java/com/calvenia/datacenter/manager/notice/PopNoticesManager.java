/*
 * Keeps the notice records in a map keyed by id, so each notice has one record. save copies the
 * values into a new list on PopNoticeProxy and persists it.
 */
package com.calvenia.datacenter.manager.notice;

import com.calvenia.datacenter.proxy.PopNoticeProxy;
import com.calvenia.datacenter.proxy.beans.PopNoticeBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * When each popup notice was last shown, by notice id.
 */
public class PopNoticesManager {
	public HashMap<Long, PopNoticeBean> noticeMap = new HashMap<>();

	public PopNoticesManager() {
	}

	/**
	 * Writes the records back to PopNoticeProxy, which persists them.
	 */
	public final void save() {
		PopNoticeProxy proxy = PopNoticeProxy.getInstance();
		// A fresh ArrayList, so later map changes do not alter the proxy's list until the next
		// save. Its order follows HashMap iteration, not insertion.
		proxy.notices = new ArrayList<>(noticeMap.values());
		proxy.save();
	}
}
