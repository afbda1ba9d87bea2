/*
 * Holds the prize text of a lottery draw; desc may be null.
 */
package com.calvenia.datacenter.http.modules.base.hall.activity.lottery.beans;

/**
 * Answer of /api/hall/activity/lottery/start: the prize text.
 */
public class StartBean {
	private String desc;

	public String getDesc() {
		return desc;
	}
}
