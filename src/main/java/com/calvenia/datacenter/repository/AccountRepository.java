/*
 * Lazy singleton with no state of its own beyond the event bus it inherits. Account request events
 * are posted there.
 */
package com.calvenia.datacenter.repository;

/**
 * Repository of the account (wallet) requests; its bus carries their events.
 */
public class AccountRepository extends BaseRepository {
	public static AccountRepository instance;

	public static AccountRepository getInstance() {
		if (instance == null) {
			instance = new AccountRepository();
		}
		return instance;
	}
}
