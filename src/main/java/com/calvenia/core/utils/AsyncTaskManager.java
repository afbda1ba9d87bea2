/*
 * Keeps a single Completable tail under the object lock, and each execute call appends its task to
 * it.
 */
package com.calvenia.core.utils;

import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

/**
 * Runs tasks one after another: a task starts once the one queued before it has finished, with
 * success or error.
 */
public class AsyncTaskManager {
	private Completable tail = Completable.complete();

	public synchronized <T> Single<T> execute(Callable<? extends SingleSource<T>> task) {
		// cache runs the task only once for all subscribers. Nothing starts until something
		// subscribes, and subscribing to a later task also starts every earlier one still pending.
		Single<T> run = tail.andThen(Single.defer(task)).cache();
		tail = run.ignoreElement().onErrorComplete();
		return run;
	}
}
