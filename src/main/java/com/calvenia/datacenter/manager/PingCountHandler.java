/*
 * Counts failures across parallel pings that share one Wrapper counter, so the combined Single
 * fails only when every ping has failed.
 */
package com.calvenia.datacenter.manager;

import com.calvenia.core.Wrapper;

import io.reactivex.SingleEmitter;
import io.reactivex.functions.Consumer;

/**
 * Error handler of one of several parallel pings; the kind picks the job.
 * 0: counts the failed pings in counter; when all total pings have failed, the emitter gets the
 * last error.
 */
public final class PingCountHandler implements Consumer {
	public final Wrapper counter;
	public final int total;
	public final SingleEmitter emitter;
	public final int kind;

	public PingCountHandler(Wrapper counter, int total, SingleEmitter emitter, int kind) {
		this.counter = counter;
		this.total = total;
		this.emitter = emitter;
		this.kind = kind;
	}

	@Override
	public void accept(Object value) {
		Throwable error = (Throwable) value;
		// Pre-increment stores and returns the new count. With total 3, failures 1 and 2 do
		// nothing, and the third calls tryOnError with that third error.
		int failed = ++counter.value;
		if (failed >= total) {
			// tryOnError does nothing but return false if the emitter has already succeeded or
			// been disposed.
			emitter.tryOnError(error);
		}
	}
}
