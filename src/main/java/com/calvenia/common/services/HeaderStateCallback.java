/*
 * Loads the device identifier headers once and shares the result with every subscriber of the
 * HttpHeaderImpl header Single. It uses the owner's state (0 idle, 1 loading, 2 ready) and its
 * pendingEmitters queue as shared state. As a SingleOnSubscribe, it queues each emitter, and the
 * first subscription made while idle starts a migration followed by a DeviceIdsMapper flat-map. A
 * mode 1 instance receives the result: it stores the non-empty machinecode and oaid headers, marks
 * the state ready and succeeds every queued emitter. A mode 2 instance receives a failure: it
 * resets the state to idle and fails the queued emitters, so a later subscription retries.
 */
package com.calvenia.common.services;

import android.text.TextUtils;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IMigration;
import com.calvenia.datacenter.DataCenter;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.operators.single.SingleFlatMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public final class HeaderStateCallback implements SingleOnSubscribe, Consumer {
	/**
	 * Only accept reads this: 1 treats the value as the loaded ids, and any other value treats it
	 * as a Throwable. subscribe ignores it.
	 */
	public final int mode;
	public final HttpHeaderImpl owner;

	public HeaderStateCallback(HttpHeaderImpl owner, int mode) {
		super();
		this.mode = mode;
		this.owner = owner;
	}

	@Override  // io.reactivex.functions.Consumer
	public void accept(Object value) {
		int currentMode = this.mode;
		if (currentMode == 1) {
			// The first two array elements are cast to the machine code and OAID strings. A null
			// or empty one leaves that header as it was.
			Object[] ids = (Object[]) value;
			HttpHeaderImpl header = this.owner;
			LinkedList pending = header.pendingEmitters;
			String machineCode = (String) ids[0];
			String oaid = (String) ids[1];
			if (!TextUtils.isEmpty(machineCode)) {
				DataCenter.getInstance()
						  .headers
						  .put("machinecode", machineCode);
			}

			if (!TextUtils.isEmpty(oaid)) {
				DataCenter.getInstance()
						  .headers
						  .put("oaid", oaid);
			}

			// Ready is set before the queue is drained, so a subscription made from inside a
			// notified callback succeeds at once instead of being queued after the drain.
			header.state = 2;
			// The queue is copied and cleared before notifying. Each waiting emitter is notified
			// exactly once, and callbacks that add new emitters do not disturb the loop.
			ArrayList emitters = new ArrayList(pending);
			pending.clear();
			Iterator iterator = emitters.iterator();
			while (true) {
				if (!iterator.hasNext()) {
					break;
				}

				Object emitter = iterator.next();
				((SingleEmitter) emitter).onSuccess(Boolean.TRUE);
			}

			return;
		}

		Throwable error = (Throwable) value;
		HttpHeaderImpl header = this.owner;
		// Returning to idle makes the next subscribe start a fresh load instead of queuing behind
		// a load that has ended.
		header.state = 0;
		LinkedList pending = header.pendingEmitters;
		ArrayList emitters = new ArrayList(pending);
		pending.clear();
		Iterator iterator = emitters.iterator();
		while (true) {
			if (!iterator.hasNext()) {
				break;
			}

			Object emitter = iterator.next();
			((SingleEmitter) emitter).onError(error);
		}
	}

	@Override  // io.reactivex.SingleOnSubscribe
	public void subscribe(SingleEmitter emitter) {
		HttpHeaderImpl header = this.owner;
		LinkedList pending = header.pendingEmitters;
		int state = header.state;
		// State 2 succeeds at once, state 1 only queues to await the running load, and state 0
		// queues and starts a load. Any other state returns without ever signalling the emitter.
		if (state != 0) {
			if (state != 1) {
				if (state != 2) {
					return;
				}

				emitter.onSuccess(Boolean.TRUE);
				return;
			}

			pending.add(emitter);
			return;
		}

		pending.add(emitter);
		// The state is marked loading before the chain is subscribed, so subscriptions arriving
		// before the result only queue and do not start a second load.
		header.state = 1;
		// The migration result is observed on the main thread, where DeviceIdsMapper then runs.
		// The id lookup starts only after migration succeeds, and a migration error goes straight
		// to the mode 2 callback.
		Single migration = CentralHub.getService(IMigration.class).migrate()
																		  .observeOn(
																				  AndroidSchedulers.mainThread());
		DeviceIdsMapper mapper = new DeviceIdsMapper();
		SingleFlatMap flatMap = new SingleFlatMap(migration, mapper);
		// The UNBOUND scope lets the load run to completion even when every waiting subscriber has
		// gone.
		SingleSubscribeProxy proxy = (SingleSubscribeProxy) AutoDispose.autoDisposable(
				ScopeProvider.UNBOUND).apply(flatMap);
		Consumer onSuccess = new HeaderStateCallback(header, 1);
		proxy.subscribe(onSuccess, new HeaderStateCallback(header, 2));
	}
}
