/*
 * Lazy singleton for the shop requests. getPlans runs the plans and buy-VIP requests together and
 * merges their answers. getInviteActivity fetches the invite activity and flatMaps into the step
 * that completes it with plans.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.common.services.MultiCallback;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.hall.activity.beans.BuyVipActivityBean;
import com.calvenia.datacenter.http.modules.base.hall.activity.beans.InviteActivityBean;
import com.calvenia.datacenter.http.modules.base.trans.shop.beans.PlansBean;

import io.reactivex.Single;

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

	/**
	 * The plans on sale, each with its buy-VIP activity desc: emits a PlansActivityBean.
	 */
	public Single getPlans() {
		// zip waits for both answers and fails as soon as either request fails. So no plan list is
		// emitted without the activity data, and the second MultiCallback maps the merged value.
		return Single.zip(new HttpBuilder("/api/trans/shop/plans").request(PlansBean.class),
				new HttpBuilder("/api/hall/activity/buyVipActivity").request(BuyVipActivityBean.class),
				new MultiCallback(23)).map(new MultiCallback(24));
	}

	/**
	 * The invite activity with the plans it rewards: emits a repository.beans.InviteActivityBean.
	 */
	public Single getInviteActivity() {
		// The flatMap step receives the activity bean and returns the next Single, so the caller's
		// value comes from that Single.
		return new HttpBuilder("/api/hall/activity/inviteActivity").request(InviteActivityBean.class)
				.flatMap(new MultiCallback(25));
	}
}
