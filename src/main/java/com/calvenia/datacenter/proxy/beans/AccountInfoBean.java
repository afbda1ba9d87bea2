/*
 * A fixed snapshot of the account, built by fromInfo from the cached user info and the api config.
 * It answers whether time or traffic remain. Nothing changes after fromInfo, so a new snapshot is
 * needed after the user info changes.
 */
package com.calvenia.datacenter.proxy.beans;

import com.calvenia.datacenter.http.HttpMethods;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;

/**
 * The account state the screens show: billing type (0 time, 1 traffic, 2 both, from the api
 * config), VIP expiry (epoch ms) and traffic (bytes used / quota). Validity is checked against the
 * server time, not the device clock.
 */
public class AccountInfoBean {
	private int billing_type;
	private boolean lifelongVip;
	private long expire_time_v2;
	private long totalTraffic;
	private long transfer_enable;

	public static AccountInfoBean fromInfo(InfoBean info) {
		AccountInfoBean bean = new AccountInfoBean();
		ConfigBean config = ApiConfigProxy.getInstance().config;
		// With no api config loaded, the billing type falls back to 0, time.
		bean.billing_type = config == null ? 0 : config.getBilling_type();
		// A null info leaves every account field at zero or false. Both checks then fail: expiry 0
		// is not after a server time above 0, and 0 < 0 is false.
		if (info != null) {
			bean.lifelongVip = info.isIs_lifelong_vip();
			bean.expire_time_v2 = info.getExpire_time_v2();
			// Used traffic is upload plus download, for example u 300 and d 700 give 1000 bytes.
			bean.totalTraffic = info.getU() + info.getD();
			bean.transfer_enable = info.getTransfer_enable();
		}
		return bean;
	}

	public int getBilling_type() {
		return billing_type;
	}

	public boolean isLifelongVip() {
		return lifelongVip;
	}

	public long getExpire_time_v2() {
		return expire_time_v2;
	}

	/**
	 * Traffic used so far (bytes).
	 */
	public long getTotalTraffic() {
		return totalTraffic;
	}

	/**
	 * Traffic quota (bytes).
	 */
	public long getTransfer_enable() {
		return transfer_enable;
	}

	/**
	 * Lifelong VIP, or an expiry after the server time.
	 */
	public boolean isExpireTimeValid() {
		return lifelongVip || expire_time_v2 > HttpMethods.getInstance().getServerTime();
	}

	/**
	 * Some quota left.
	 */
	public boolean isTrafficValid() {
		// Reaching the quota counts as used up: 1000 bytes used of a 1000 quota gives false.
		return totalTraffic < transfer_enable;
	}
}
