/*
 * Holds one list of orders, each with an id, a plan name, an amount, a creation time and a paid
 * status.
 */
package com.calvenia.datacenter.http.modules.base.trans.order.beans;

import java.util.List;

/**
 * Answer of /api/trans/order/list: the user's orders, newest first.
 */
public class ListBean {
	private List<OrderBean> list;

	public List<OrderBean> getList() {
		return list;
	}

	/**
	 * A read-only entry with no setters; its primitive fields read 0 when never set.
	 */
	public static class OrderBean {
		private long id;
		private String plan_name;
		private double amount;
		/**
		 * Epoch milliseconds.
		 */
		private long create_time;
		/**
		 * 0 unpaid, 1 paid.
		 */
		private int status;

		public long getId() {
			return id;
		}

		public String getPlan_name() {
			return plan_name;
		}

		public double getAmount() {
			return amount;
		}

		public long getCreate_time() {
			return create_time;
		}

		public int getStatus() {
			return status;
		}
	}
}
