/*
 * RxJava map step that turns the plansById answer into a plan list ordered like the requested ids.
 * The constructor keeps the ids the request asked for.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.datacenter.http.modules.base.trans.shop.beans.PlansBean;
import com.calvenia.datacenter.http.modules.base.trans.shop.beans.PlansByIdBean;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Mapper of the /api/trans/shop/plansById answer; the kind picks the step.
 */
public final class PlansByIdMapper implements Function {
	public final List<Long> productIds;
	public final int kind;

	public PlansByIdMapper(List<Long> productIds, int kind) {
		this.productIds = productIds;
		this.kind = kind;
	}

	/**
	 * Kind 0: the plans in the order of productIds. An id the server does not know is left out.
	 */
	@Override
	public Object apply(Object value) {
		PlansByIdBean bean = (PlansByIdBean) value;
		List<PlansBean.PlanGoodsBean> result = new ArrayList<>();
		List<PlansBean.PlanGoodsBean> plans = bean.getPlans();
		// No plan list in the answer gives an empty result, not an error.
		if (plans == null) {
			return result;
		}
		// For each id the first matching plan is taken, so the order follows productIds. For
		// example, ids [7, 3] with plans [3, 7] give [7, 3], and a repeated id adds the same plan
		// twice.
		for (Long id : productIds) {
			for (PlansBean.PlanGoodsBean plan : plans) {
				// Null plans are skipped, and Objects.equals also matches a null product id with a
				// null id.
				if (plan != null && Objects.equals(plan.getProduct_id(), id)) {
					result.add(plan);
					break;
				}
			}
		}
		return result;
	}
}
