/*
 * RxJava flatMap steps chosen by kind. Pass-through kinds rewrap the value, kind 17 turns a
 * Throwable into a failed Single, and every other kind ignores the value and starts the user info
 * load.
 */
package com.calvenia.datacenter.repository;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * Steps of the login and registration chains on VerifyRepository; the kind picks the step.
 * 8, 10, 15, 18: the request's answer, passed on to the step that stores its token.
 * 9, 11, 16, 19: the token is stored: loads the user info, which finishes the login.
 * 17: loading the user info failed: the error goes on to the caller.
 */
public final class RepositoryMapper implements Function {
	public final VerifyRepository repository;
	public final int kind;

	public RepositoryMapper(VerifyRepository repository, int kind) {
		this.repository = repository;
		this.kind = kind;
	}

	@Override
	public Object apply(Object value) {
		switch (kind) {
			case 8:
			case 10:
			case 15:
			case 18:
				return Single.just(value);
			case 17:
				// The value must be a Throwable here, or the cast throws ClassCastException.
				return Single.error((Throwable) value);
			// Any kind not listed before, not only 9, 11, 16 and 19, starts loadUserInfo(1).
			default:
				return repository.loadUserInfo(1);
		}
	}
}
