/*
 * Holds migrate callers back until the migration check started in the constructor has run. The
 * constructor reads whether a session token exists on the calling thread, passes that flag to
 * RepositoryTaskHandler 23, and turns any failure there into Optional.EMPTY so step 24 still runs.
 * migrate answers at once when ready is set and otherwise parks the emitter in pendingEmitters.
 */
package com.calvenia.vpn.service;

import android.text.TextUtils;

import com.calvenia.centralhub.services.IMigration;
import com.calvenia.core.Optional;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.repository.RepositoryTaskHandler;

import java.util.LinkedList;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Takes over the session of an earlier install (named in the clipboard) when this one has none;
 * migrate() emits once that is done.
 */
public class MigrationImpl implements IMigration {
	public static MigrationImpl instance;
	public boolean ready = false;
	public final LinkedList<SingleEmitter> pendingEmitters = new LinkedList<>();

	public MigrationImpl() {
		boolean noSession = TextUtils.isEmpty(SelfInfoProxy.getInstance().token);
		// The read runs off the main thread; marking it done (RepositoryTaskHandler 24) on it.
		Single.just(noSession)
				.map(new RepositoryTaskHandler(23))
				.onErrorReturnItem(Optional.EMPTY)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RepositoryTaskHandler(24));
	}

	@Override
	public Single<Optional> migrate() {
		// Subscribed on the main thread, the same thread step 24 runs on, so ready and
		// pendingEmitters are only read and changed on that thread within this class.
		return Single.<Optional>create(emitter -> {
			if (ready) {
				emitter.onSuccess(Optional.EMPTY);
			} else {
				pendingEmitters.add(emitter);
			}
		}).subscribeOn(AndroidSchedulers.mainThread());
	}
}
