/*
 * Wraps the list of messages from the answer. getList returns the stored List itself, not a copy,
 * and each MessageBean exposes its id, title, text and creation time read-only.
 */
package com.calvenia.datacenter.http.modules.base.user.message.beans;

import java.util.List;

/**
 * The user's messages; loading them marks all as read.
 */
public class ListBean {
	/**
	 * No setter or constructor assigns it, so it holds only what the answer supplied.
	 */
	private List<MessageBean> list;

	public List<MessageBean> getList() {
		return list;
	}

	public static class MessageBean {
		private long id;
		private String title;
		private String content;
		/**
		 * Epoch milliseconds.
		 */
		private long create_time;

		public long getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}

		public long getCreate_time() {
			return create_time;
		}
	}
}
