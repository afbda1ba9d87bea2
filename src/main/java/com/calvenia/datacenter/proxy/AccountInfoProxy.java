/*
 * Holds one lazily created proxy using double-checked locking; the volatile field ensures other
 * threads see the instance only once it is fully built. setAccountInfo stores the bean first and
 * then posts it, so subscribers that read accountInfo see the new value.
 */
package com.calvenia.datacenter.proxy;

import com.calvenia.datacenter.event.AccountChangedEvent;
import com.calvenia.datacenter.proxy.beans.AccountInfoBean;
import com.calvenia.datacenter.repository.VPNRepository;

/**
 * The account state derived from the user info (billing, expiry, traffic), in memory; it is
 * rebuilt from each /api/user/info load.
 */
public class AccountInfoProxy {
	private static volatile AccountInfoProxy instance;

	/**
	 * Public and null until the first setAccountInfo; assigning it directly posts no event.
	 */
	public AccountInfoBean accountInfo;

	public static AccountInfoProxy getInstance() {
		if (instance == null) {
			synchronized (AccountInfoProxy.class) {
				if (instance == null) {
					instance = new AccountInfoProxy();
				}
			}
		}
		return instance;
	}

	/**
	 * Stores the account info and posts AccountChangedEvent on VPNRepository's bus, where the
	 * account screens listen.
	 */
	public void setAccountInfo(AccountInfoBean accountInfo) {
		this.accountInfo = accountInfo;
		VPNRepository.getInstance().getEventBus().post(new AccountChangedEvent(accountInfo));
	}
}
