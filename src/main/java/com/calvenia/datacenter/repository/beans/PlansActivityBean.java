/*
 * Plain holder pairing each shop plan with its activity desc; every field is public and starts
 * null.
 */
package com.calvenia.datacenter.repository.beans;

import com.calvenia.datacenter.http.modules.base.trans.shop.beans.PlansBean;

import java.util.List;

/**
 * The shop plans, each with the buy-VIP activity text for it (null when it has none).
 */
public class PlansActivityBean {
	public List<PlanGoodsActivityBean> plans;

	public PlansActivityBean() {
	}

	public static class PlanGoodsActivityBean {
		public PlansBean.PlanGoodsBean plan;
		public String desc;

		public PlanGoodsActivityBean() {
		}
	}
}
