/*
 * Holds the invite activity's on flag and the list of plans it names.
 */
package com.calvenia.datacenter.http.modules.base.hall.activity.beans;

import java.util.List;

/**
 * The invite activity: when status is on, each content entry names a plan (target = product id).
 */
public class InviteActivityBean {
	private boolean status;
	private List<ContentBean> content;

	public boolean isStatus() {
		return status;
	}

	public List<ContentBean> getContent() {
		return content;
	}

	public static class ContentBean {
		/**
		 * This is a primitive long, unlike the boxed target in BuyVipActivityBean. It is 0 when
		 * never set, and comparing it with a Long product_id unboxes that id.
		 */
		private long target;

		public long getTarget() {
			return target;
		}
	}
}
