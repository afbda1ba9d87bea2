/*
 * RxJava flatMap step in the forced logout. It may show the forced-logout toast, then wraps the
 * value in a Single so the chain goes on with it unchanged.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.jsclient.glimmer.R;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * Step of the forced logout: tells the user when isCheckToast is set, then passes the value on.
 */
public final class FlagMapper implements Function {
	public final boolean isCheckToast;

	public FlagMapper(boolean isCheckToast) {
		this.isCheckToast = isCheckToast;
	}

	@Override
	public Object apply(Object value) {
		if (isCheckToast) {
			// Shown from whichever thread the chain delivers on.
			CentralHub.getService(IToast.class).showStringRes(R.string.datacenter_force_logout);
		}
		return Single.just(value);
	}
}
