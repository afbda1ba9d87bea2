/*
 * Immutable event carrying the new account info. The constructor stores whatever it is given, null
 * included.
 */
package com.calvenia.datacenter.event;

import com.calvenia.datacenter.proxy.beans.AccountInfoBean;

/**
 * Posted when the account info (expiry, traffic, billing) changes.
 */
public class AccountChangedEvent {
	public final AccountInfoBean accountInfo;

	public AccountChangedEvent(AccountInfoBean accountInfo) {
		this.accountInfo = accountInfo;
	}
}
