package com.calvenia.datacenter.repository;

/**
 * Repository of the shop requests (plans); its bus carries their events.
 */
public class ShopRepository extends BaseRepository {
	public static ShopRepository instance;

	public static ShopRepository getInstance() {
		if (instance == null) {
			instance = new ShopRepository();
		}
		return instance;
	}
}
