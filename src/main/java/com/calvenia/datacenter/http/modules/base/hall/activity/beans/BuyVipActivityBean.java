/*
 * Holds whether the buy-VIP activity is on, and its list of entries that pair a target with a
 * text.
 */
package com.calvenia.datacenter.http.modules.base.hall.activity.beans;

import java.util.List;

/**
 * The buy-VIP activity: when status is on, each content entry gives the desc shown on the plan
 * whose product_id equals target.
 */
public class BuyVipActivityBean {
	private boolean status;
	private List<ContentBean> content;

	public boolean isStatus() {
		return status;
	}

	public List<ContentBean> getContent() {
		return content;
	}

	/**
	 * target is boxed, so it may be null and must be compared with equals, not ==, against a
	 * plan's product_id.
	 */
	public static class ContentBean {
		/**
		 * Boxed Long, the same type as PlanGoodsBean.getProduct_id().
		 */
		private Long target;
		private String desc;

		public Long getTarget() {
			return target;
		}

		public String getDesc() {
			return desc;
		}
	}
}
