/*
 * Holds one page of wallet entries, each with an id, a text, a creation time and an amount.
 */
package com.calvenia.datacenter.http.modules.base.user.account.beans;

import java.util.List;

/**
 * Answer of /api/user/account/logs (params last_id, num): one page of wallet entries, newest
 * first. The next page is asked with last_id = id of the last entry.
 */
public class LogsBean {
	private List<LogBean> list;

	public List<LogBean> getList() {
		return list;
	}

	/**
	 * A read-only entry with no setters; its primitive fields read 0 when never set, and that
	 * includes the id used to ask for the next page.
	 */
	public static class LogBean {
		private long id;
		private String desc;
		/**
		 * Epoch milliseconds.
		 */
		private long create_time;
		private double amount;

		public long getId() {
			return id;
		}

		public String getDesc() {
			return desc;
		}

		public long getCreate_time() {
			return create_time;
		}

		public double getAmount() {
			return amount;
		}
	}
}
