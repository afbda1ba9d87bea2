/*
 * Runs as a doFinally action, so it fires once when a stream ends by success, error or disposal.
 * Kind 1 clears the NoticesManager's loadObserver, and every other kind sets an AtomicBoolean to
 * true.
 */
package com.calvenia.core.utils;

import com.calvenia.datacenter.manager.notice.NoticesManager;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.functions.Action;

/**
 * Merged doFinally action; kind chooses the body.
 */
public final class FinallyRunner implements Action {
	public final int kind;
	public final Object owner;

	public FinallyRunner(Object owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 1:
				// The notice load has ended.
				((NoticesManager) owner).loadObserver = null;
				return;
			default:
				// The download has ended: late progress is dropped.
				((AtomicBoolean) owner).set(true);
		}
	}
}
