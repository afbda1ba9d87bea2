/*
 * Singleton that, on first creation, wires a listener into SelfInfoProxy and an unread listener
 * into MessageManager. Its static helpers write user info, a session token and a self code into
 * SelfInfoProxy.
 */
package com.calvenia.datacenter.repository;

import android.text.TextUtils;

import callbacks.ToastErrorConsumer;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IInstallHelper;
import com.calvenia.common.services.MultiCallback;
import com.calvenia.core.Optional;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.manager.MessageManager;
import com.calvenia.datacenter.proxy.SelfInfoProxy;

import io.reactivex.Single;
import io.reactivex.internal.operators.single.SingleJust;

public class SelfRepository extends BaseRepository {
	public static SelfRepository instance;

	public static SelfRepository getInstance() {
		if (instance == null) {
			// Both listeners are set once, when the first instance is built.
			// VerifyRepository.loadUserInfo calls getInstance just for this wiring.
			SelfRepository repository = new SelfRepository();
			SelfInfoProxy.getInstance().listener = new ToastErrorConsumer(repository, 15);
			MessageManager.getInstance().unreadListener = new MultiCallback(19);
			instance = repository;
		}
		return instance;
	}

	/**
	 * The info is stored as soon as saveInfo is called, not when the result is subscribed. The
	 * returned Single only emits Optional.EMPTY.
	 */
	public static SingleJust saveInfo(InfoBean info) {
		SelfInfoProxy.getInstance().setInfo(info);
		return (SingleJust) Single.just(Optional.EMPTY);
	}

	/**
	 * Stores a session token taken over from elsewhere (data migration).
	 *
	 * @return whether the token was stored; false for an empty token
	 */
	public static boolean applyToken(String token) {
		// Null is rejected here as well as a zero-length token.
		if (TextUtils.isEmpty(token)) {
			return false;
		}
		SelfInfoProxy.getInstance().setToken(token);
		return true;
	}

	/**
	 * 安装来源允许且尚未设置时写入该代码
	 *
	 * @return 是否已写入
	 */
	public static boolean trySetSelfCode(String selfCode) {
		// Both checks must pass, so once a self code is stored, later calls return false and leave
		// it unchanged.
		if (((IInstallHelper) CentralHub.getService(IInstallHelper.class)).isBindable() &&
				TextUtils.isEmpty(SelfInfoProxy.getInstance().selfCode)) {
			SelfInfoProxy.getInstance().setSelfCode(selfCode);
			return true;
		}
		return false;
	}
}
