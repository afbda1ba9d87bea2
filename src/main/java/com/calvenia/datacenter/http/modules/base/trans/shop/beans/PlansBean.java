/*
 * Holds the plans on sale; each plan has a product id, a name, a price and a length in days.
 */
package com.calvenia.datacenter.http.modules.base.trans.shop.beans;

import java.util.List;

/**
 * Answer of /api/trans/shop/plans: the plans on sale.
 */
public class PlansBean {
	private List<PlanGoodsBean> plans;

	public List<PlanGoodsBean> getPlans() {
		return plans;
	}

	public static class PlanGoodsBean {
		/**
		 * Boxed Long, the same type as the activity targets it is matched with.
		 */
		private Long product_id;
		private String name;
		/**
		 * price is a double and days a plain int, and both are 0 when never set.
		 */
		private double price;
		private int days;

		public Long getProduct_id() {
			return product_id;
		}

		public String getName() {
			return name;
		}

		public double getPrice() {
			return price;
		}

		public int getDays() {
			return days;
		}
	}
}
