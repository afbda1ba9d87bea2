/*
 * Holds the wallet balance as a double, which is 0 when never set.
 */
package com.calvenia.datacenter.http.modules.base.user.account.beans;

/**
 * Answer of /api/user/account/balance: the wallet balance.
 */
public class BalanceBean {
	private double balance;

	public double getBalance() {
		return balance;
	}
}
