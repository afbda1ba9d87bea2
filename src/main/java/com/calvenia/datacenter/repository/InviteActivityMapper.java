/*
 * RxJava step that fills a shared result bean. The constructor keeps the activity content and the
 * bean. apply stores the plan list the upstream step produced and hands the same bean on.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.datacenter.http.modules.base.hall.activity.beans.InviteActivityBean;
import com.calvenia.datacenter.http.modules.base.trans.shop.beans.PlansBean;

import io.reactivex.functions.Function;

import java.util.List;

/**
 * Fills the app's invite activity from the activity content and its plans; the kind picks the
 * step.
 */
public final class InviteActivityMapper implements Function {
	public final List<InviteActivityBean.ContentBean> content;
	public final com.calvenia.datacenter.repository.beans.InviteActivityBean result;
	public final int kind;

	public InviteActivityMapper(List<InviteActivityBean.ContentBean> content,
			com.calvenia.datacenter.repository.beans.InviteActivityBean result, int kind) {
		this.content = content;
		this.result = result;
		this.kind = kind;
	}

	/**
	 * Kind 2: the plans (already in content order, see PlansByIdMapper) go into result, which is
	 * returned.
	 */
	@Override
	public Object apply(Object value) {
		// Unchecked cast: value must be the plan List that PlansByIdMapper returns. The bean is
		// changed in place, so every holder of result sees the plans.
		result.plans = (List<PlansBean.PlanGoodsBean>) value;
		return result;
	}
}
