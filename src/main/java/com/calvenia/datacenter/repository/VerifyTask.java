/*
 * Callable that clears the session before the module check. The token is removed first, then the
 * user info is cleared through SelfRepository, and finally checkModules gets the kind and flag and
 * its result is returned.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.datacenter.proxy.SelfInfoProxy;

import java.util.concurrent.Callable;

/**
 * Forced logout. Kind 1: the server no longer accepts the session; kind 0: a module forced the
 * logout. The session (token, user info) is dropped, then checkModules ends with LogoutEvent;
 * flag tells the user.
 */
public final class VerifyTask implements Callable {
	public final VerifyRepository repository;
	public final boolean flag;
	public final int kind;

	public VerifyTask(VerifyRepository repository, boolean flag, int kind) {
		this.repository = repository;
		this.flag = flag;
		this.kind = kind;
	}

	@Override
	public Object call() {
		// Touches SelfRepository so it exists before the session is cleared.
		SelfRepository.getInstance();
		SelfInfoProxy.getInstance().setToken(null);
		// Goes through SelfRepository rather than setInfo directly, so the cleared info passes
		// through its saving step.
		SelfRepository.saveInfo(null);
		return repository.checkModules(kind, flag);
	}
}
