/*
 * One static step that every request Single passes through before it is returned; apart from the
 * detaching, the Single behaves as before.
 */
package com.calvenia.datacenter.http;

import io.reactivex.Single;

/**
 * Wraps a request Single before it is handed out: a disposed or finished request drops its
 * references to the downstream observer, so a screen that went away is not kept alive by a
 * request still running on the network thread.
 */
public class HttpWrapper {
	public static <T> Single<T> wrap(Single<T> single) {
		return single.onTerminateDetach();
	}
}
