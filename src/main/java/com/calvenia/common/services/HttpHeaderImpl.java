/*
 * Provides the header-readiness Single for the IHttpHeader service and holds the state and waiting
 * emitters that HeaderStateCallback reads and updates. The constructor subscribes once right away,
 * so the device id headers begin loading at startup; a failure there is shown through the toast
 * service with kind 13. Every Single returned later shares the same state, so it completes at once
 * when the headers are ready.
 */
package com.calvenia.common.services;

import callbacks.ToastErrorConsumer;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IHttpHeader;
import com.calvenia.centralhub.services.IToast;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.single.SingleCreate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.LinkedList;

public class HttpHeaderImpl implements IHttpHeader {
	// 0: idle, 1: loading, 2: ready
	@Retention(value = RetentionPolicy.SOURCE)
	public @interface State {
	}

	public static HttpHeaderImpl instance;
	/**
	 * Holds emitters waiting while a load is running; only HeaderStateCallback fills and drains
	 * it.
	 */
	public final LinkedList pendingEmitters = new LinkedList();
	/**
	 * Starting at 0 lets the constructor's subscription trigger the first load;
	 * HeaderStateCallback sets it back to 0 after a failure.
	 */
	public int state = 0;

	public HttpHeaderImpl() {
		super();
		((SingleSubscribeProxy) AutoDispose.<Boolean>autoDisposable(
				ScopeProvider.UNBOUND)
				.apply(this.createHeaderSingle()))
				.subscribe(Functions.emptyConsumer(), new ToastErrorConsumer(
						CentralHub.getService(IToast.class)
						, 13));
	}

	@Override  // com.calvenia.centralhub.services.IHttpHeader
	public final Single<Boolean> createHeaderSingle() {
		// Each call builds a new Single, but all of them share this instance's state, so
		// resubscribing does not repeat a finished load. Because of subscribeOn, the state checks
		// in subscribe run on the main thread.
		return new SingleCreate(
				new HeaderStateCallback(this, 0)).subscribeOn(
				AndroidSchedulers.mainThread());
	}
}
