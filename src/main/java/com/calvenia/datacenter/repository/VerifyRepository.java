/*
 * Handles verification and module-level events. It listens to HttpMethods for verify requests and
 * registers on each DataCenter module's event bus for forced logouts, running a VerifyTask through
 * its AsyncTaskManager in both cases. checkModules and loadUserInfo return cold Rx chains that
 * move to the main thread between stages and finish in RxLifecycleHelper steps given the caller's
 * type. Its own event bus, from BaseRepository, is where NoticesManager registers for login and
 * logout events.
 */
package com.calvenia.datacenter.repository;

import androidx.annotation.NonNull;

import com.calvenia.centralhub.services.config.beans.AndroidBean;
import com.calvenia.common.services.MultiCallback;
import com.calvenia.core.Optional;
import com.calvenia.core.utils.AsyncTaskManager;
import com.calvenia.datacenter.BaseModule;
import com.calvenia.datacenter.DataCenter;
import com.calvenia.datacenter.event.ModuleForceLogoutEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.HttpMethods;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.single.SingleFlatMap;
import io.reactivex.internal.operators.single.SingleMap;
import io.reactivex.internal.operators.single.SingleResumeNext;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;

public class VerifyRepository extends BaseRepository implements HttpMethods.Listener {
	public static VerifyRepository instance;
	/**
	 * Shared by onVerifyRequired and onModuleForceLogout to run their VerifyTask instances.
	 */
	public final AsyncTaskManager taskManager = new AsyncTaskManager();
	public boolean initialized = false;

	public VerifyRepository() {
		HttpMethods.getInstance().listeners.add(this);
		List<BaseModule> moduleList = DataCenter.getInstance().modules;
		if (moduleList != null && !moduleList.isEmpty()) {
			for (BaseModule item : moduleList) {
				// Double-checked: the unlocked test skips the lock once a bus exists, and the
				// second test inside item.lock stops two threads from each building one.
				if (item.eventBus == null) {
					synchronized (item.lock) {
						if (item.eventBus == null) {
							EventBusBuilder builder = EventBus.builder();
							// The module bus is built quiet: no subscriber-exception logs, no
							// no-subscriber logs and no SubscriberExceptionEvent.
							builder.logSubscriberExceptions(false);
							builder.logNoSubscriberMessages(false);
							builder.sendSubscriberExceptionEvent(false);
							ArrayList indexList = item.indexes;
							int size = indexList.size();
							for (int i = 0; i < size; i++) {
								SubscriberInfoIndex index = (SubscriberInfoIndex) indexList.get(i);
								// addIndex creates the index list lazily, so a module with no
								// indexes leaves it null.
								builder.addIndex(index);
							}
							item.eventBus = builder.build();
						}
					}
				}
				// Runs for every module, whether this constructor built the bus or found one
				// already, so onModuleForceLogout receives events from any module.
				item.eventBus.register(this);
			}
		}
	}

	/**
	 * The first call runs the constructor, which performs all of the HttpMethods and module-bus
	 * registrations.
	 */
	public static VerifyRepository getInstance() {
		if (instance == null) {
			instance = new VerifyRepository();
		}
		return instance;
	}

	@Override
	public final void onNeedUpgrade(@NonNull AndroidBean update) {

	}

	@Override
	public final void onVerifyRequired() {
		// ScopeProvider.UNBOUND never disposes, so the task is not tied to any lifecycle. The
		// success value is ignored, and errors go to RepositoryTaskHandler.
		SingleSubscribeProxy proxy = AutoDispose.autoDisposable(ScopeProvider.UNBOUND)
				.apply(taskManager.execute(new VerifyTask(this, false, 1)));
		proxy.subscribe(Functions.emptyConsumer(), new RepositoryTaskHandler(10));
	}

	@Override
	public final void onRequestIOError(@NonNull HttpBuilder builder, @NonNull String key) {

	}

	public final SingleMap checkModules(int type, boolean isCheckToast) {
		Optional empty = Optional.EMPTY;
		Single<Optional> source = Single.just(empty);
		List<BaseModule> moduleList = DataCenter.getInstance().modules;
		// Adds one zip per module, each pairing the chain so far with another EMPTY. With three
		// modules the chain is three zips deep; with a null or empty list it stays a single just.
		if (moduleList != null && !moduleList.isEmpty()) {
			for (BaseModule item : moduleList) {
				source = Single
						.zip(source, Single.just(empty), new MultiCallback(9));
			}
		}
		source = source.observeOn(AndroidSchedulers.mainThread());
		source = new SingleMap(source, new MultiCallback(28));
		source = new SingleFlatMap(source, new FlagMapper(isCheckToast));
		source = source.observeOn(AndroidSchedulers.mainThread());
		// Nothing runs until the caller subscribes. The type is passed on only to the final
		// RxLifecycleHelper step.
		return new SingleMap(source, new RxLifecycleHelper(this, type, 0));
	}

	public final SingleResumeNext loadUserInfo(int type) {
		Single<InfoBean> infoSource;
		// The result is discarded. The call only makes sure SelfRepository's first-call wiring of
		// SelfInfoProxy has run.
		SelfRepository.getInstance();
		InfoBean readonlySelfInfo = SelfInfoProxy.getInstance().userInfo;
		// Type 0 reuses the cached userInfo when one exists. Any other type, or an empty cache,
		// fetches /api/user/info; for example, type 0 with userInfo null still goes to the
		// network.
		if (type == 0 && readonlySelfInfo != null) {
			infoSource = Single.just(readonlySelfInfo);
		} else {
			infoSource = new HttpBuilder("/api/user/info")
					.get(InfoBean.class);
		}
		Single single = infoSource;
		single = single.observeOn(AndroidSchedulers.mainThread());
		single = new SingleFlatMap(single, new RxLifecycleHelper(this, type, 2));
		single = single.observeOn(AndroidSchedulers.mainThread());
		single = new SingleFlatMap(single, new RepositoryTaskHandler(8));
		single = single.observeOn(AndroidSchedulers.mainThread());
		single = new SingleMap(single, new RxLifecycleHelper(this, type, 1));
		// An error from any stage, including the request itself, is turned into a replacement
		// Single by RepositoryMapper instead of reaching the subscriber.
		return new SingleResumeNext(single, new RepositoryMapper(this, 17));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onModuleForceLogout(@NonNull ModuleForceLogoutEvent event) {
		// Same path as onVerifyRequired, but VerifyTask receives true and 0, and errors go to a
		// MultiCallback instead.
		SingleSubscribeProxy proxy = AutoDispose.autoDisposable(ScopeProvider.UNBOUND)
				.apply(taskManager.execute(new VerifyTask(this, true, 0)));
		proxy.subscribe(Functions.emptyConsumer(), new MultiCallback(26));
	}

}
