/*
 * Callable that picks the start-up login chain when called. Kind 1 goes straight to
 * loadUserInfo(0). Any other kind requests a guest login, stores its token on the main thread,
 * then loads the user info through RepositoryMapper kind 9.
 */
package com.calvenia.datacenter.repository;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.Callable;

/**
 * Login at start-up; the kind picks the way.
 * 1: the saved session: the cached user info (fetched when there is none) finishes the login.
 * 2: guest login (/api/user/passport/loginByGuestV2), then the user info.
 */
public final class VerifyAction implements Callable {
	public final VerifyRepository repository;
	public final int kind;

	public VerifyAction(VerifyRepository repository, int kind) {
		this.repository = repository;
		this.kind = kind;
	}

	@Override
	public Object call() throws Exception {
		switch (kind) {
			case 1:
				return repository.loadUserInfo(0);
			default:
				// RepositoryTaskHandler 2 is applied to null directly, only to obtain the guest
				// request Single.
				Single guest = (Single) new RepositoryTaskHandler(2).apply(null);
				return guest.observeOn(AndroidSchedulers.mainThread())
						.map(new RepositoryTaskHandler(3))
						.flatMap(new RepositoryMapper(repository, 9));
		}
	}
}
