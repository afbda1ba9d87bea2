/*
 * Plain mutable holder: status and plans start as false and null until the mapper steps fill them.
 */
package com.calvenia.datacenter.repository.beans;

import com.calvenia.datacenter.http.modules.base.trans.shop.beans.PlansBean;

import java.util.List;

/**
 * The invite activity as the app shows it: whether it runs, and the plans it rewards, in the
 * order the activity lists them.
 */
public class InviteActivityBean {
	public boolean status;
	public List<PlansBean.PlanGoodsBean> plans;

	public InviteActivityBean() {
	}
}
