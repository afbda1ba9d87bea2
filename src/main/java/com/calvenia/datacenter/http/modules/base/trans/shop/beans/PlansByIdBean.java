/*
 * Uses the same plan type as PlansBean, so plans found by id and plans on sale are handled alike.
 */
package com.calvenia.datacenter.http.modules.base.trans.shop.beans;

import java.util.List;

/**
 * Answer of /api/trans/shop/plansById (params product_ids: a JSON array of ids).
 */
public class PlansByIdBean {
	private List<PlansBean.PlanGoodsBean> plans;

	public List<PlansBean.PlanGoodsBean> getPlans() {
		return plans;
	}
}
