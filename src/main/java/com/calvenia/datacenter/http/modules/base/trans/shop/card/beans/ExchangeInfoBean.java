/*
 * Holds one flag telling whether the exchange row shows; it is false when never set.
 */
package com.calvenia.datacenter.http.modules.base.trans.shop.card.beans;

/**
 * Answer of /api/trans/shop/card/exchangeInfo: whether the exchange row shows.
 */
public class ExchangeInfoBean {
	private boolean show_exchange;

	public boolean isShow_exchange() {
		return show_exchange;
	}
}
