/*
 * RxJava map steps at the end of login and logout. Kinds 0 and 1 set the repository flag and the
 * crash report user id, post the event, and return the value unchanged. Every other kind hands the
 * loaded user info to SelfRepository and returns what that call returns.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ICrashReport;
import com.calvenia.datacenter.event.LoginEvent;
import com.calvenia.datacenter.event.LogoutEvent;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.proxy.SelfInfoProxy;

import io.reactivex.functions.Function;

/**
 * Last steps of login and logout on VerifyRepository; the kind picks the step.
 * 0: logout done: clears the logged-in flag and the crash reports' user id, posts LogoutEvent.
 * 1: login done: sets the logged-in flag and the crash reports' user id, posts LoginEvent(type).
 * 2: stores the loaded user info.
 */
public final class RxLifecycleHelper implements Function {
	public final VerifyRepository repository;
	public final int type;
	public final int kind;

	public RxLifecycleHelper(VerifyRepository repository, int type, int kind) {
		this.repository = repository;
		this.type = type;
		this.kind = kind;
	}

	@Override
	public Object apply(Object value) {
		switch (kind) {
			case 0:
				// The flag is cleared before the event is posted, so subscribers already see the
				// logged-out state.
				repository.initialized = false;
				CentralHub.getService(ICrashReport.class).setUserId(null);
				repository.getEventBus().post(new LogoutEvent());
				return value;
			case 1:
				// The flag is set before LoginEvent is posted. The user id is read from
				// SelfInfoProxy, so the user info must already be stored, meaning the kind 2 step
				// runs before this one.
				repository.initialized = true;
				CentralHub.getService(ICrashReport.class).setUserId(
						String.valueOf(SelfInfoProxy.getInstance().userInfo.getUser_id()));
				repository.getEventBus().post(new LoginEvent(type));
				return value;
			default:
				// value must be an InfoBean; the result is whatever saveInfo returns.
				return SelfRepository.saveInfo((InfoBean) value);
		}
	}
}
