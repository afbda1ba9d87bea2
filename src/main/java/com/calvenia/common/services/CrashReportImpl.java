/*
 * Reports exceptions by logging them through the ILogger service, together with the current user
 * id and the key/value data collected so far. The constructor loads the OAID at once if privacy
 * has already been agreed. Otherwise it registers on the repository's event bus and loads the OAID
 * when a PrivacyAgreedEvent arrives on the main thread. The OAID result is handed on the main
 * thread to a ToastErrorConsumer built with this instance and kind 12.
 */
package com.calvenia.common.services;

import callbacks.ToastErrorConsumer;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ICrashReport;
import com.calvenia.centralhub.services.IDeviceId;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.event.PrivacyAgreedEvent;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CrashReportImpl implements ICrashReport {
	public static CrashReportImpl instance;
	/**
	 * Filled by putUserData and printed whole through HashMap.toString in every reportException
	 * message; later puts with the same key replace earlier values.
	 */
	public final HashMap userData = new HashMap();
	public String userId;

	public CrashReportImpl() {
		// touches the repository so that it exists before the privacy check
		CommonRepository.getInstance().getClass();
		if (AppProxy.getInstance().appInfo.isPrivacyAgreed()) {
			loadOaid();
		} else {
			// wait for PrivacyAgreedEvent
			CommonRepository.getInstance()
							.getEventBus()
							.register(this);
		}
	}

	public final void loadOaid() {
		// A failed OAID lookup is replaced by an empty string, so the success consumer receives ""
		// instead of the error consumer firing. The UNBOUND scope means the subscription is never
		// disposed automatically.
		SingleSubscribeProxy proxy = (SingleSubscribeProxy) AutoDispose.<String>autoDisposable(
				ScopeProvider.UNBOUND)
				.apply(CentralHub.getService(
						IDeviceId.class).getOAID().onErrorReturnItem("")
										 .observeOn(AndroidSchedulers.mainThread()));
		ToastErrorConsumer consumer = new ToastErrorConsumer(
				this, 12);
		proxy.subscribe(
				consumer, new ToastErrorConsumer(
						CentralHub.getService(IToast.class)
										  , 13));
	}

	@Override  // com.calvenia.centralhub.services.ICrashReport
	public final void putUserData(String key, String value) {
		this.userData.put(key, value);
	}

	@Override  // com.calvenia.centralhub.services.ICrashReport
	public final void reportException(Exception exception) {
		// userId is null until setUserId is called, and the string concatenation then prints
		// "null".
		CentralHub.getService(ILogger.class).error(
				"com.calvenia.common.services.CrashReportImpl", "userID: " + this.userId
				+ ", userData: " + this.userData + ", throwable:", exception);
	}

	@Override  // com.calvenia.centralhub.services.ICrashReport
	public final void setUserId(String id) {
		this.userId = id;
	}

	/**
	 * The subscriber is never unregistered here, so each further PrivacyAgreedEvent triggers
	 * another loadOaid.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPrivacyAgreed(PrivacyAgreedEvent event) {
		loadOaid();
	}
}
