/*
 * Builds the config requests, which run without authorization, and the email and phone code
 * requests. As a singleton, it relays HttpMethods notifications onto its event bus. getInstance
 * adds the instance to HttpMethods' listeners and gives the server, API and test config proxies a
 * ConfigListener bound to it. NoticesManager calls getInstance and discards the result just to get
 * that setup. Upgrade notices become NeedUpgradeEvent and request I/O errors become
 * RequestIOErrorEvent, each logged first. agreePrivacy records consent in AppInfo and announces it
 * once.
 */
package com.calvenia.datacenter.repository;

import androidx.annotation.NonNull;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.centralhub.services.config.beans.AndroidBean;
import com.calvenia.common.services.MultiCallback;
import com.calvenia.datacenter.event.NeedUpgradeEvent;
import com.calvenia.datacenter.event.PrivacyAgreedEvent;
import com.calvenia.datacenter.event.RequestIOErrorEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.HttpMethods;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.base.beans.EmailCodeBean;
import com.calvenia.datacenter.http.modules.base.base.beans.PhoneCodeBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.proxy.ServerConfigProxy;
import com.calvenia.datacenter.proxy.TestConfigProxy;
import com.calvenia.datacenter.proxy.beans.AppInfo;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.operators.single.SingleMap;

import java.util.HashMap;

public class CommonRepository extends BaseRepository implements HttpMethods.Listener {
	public static CommonRepository instance;

	/**
	 * Returns a cold chain, so nothing is sent until subscribed. The request is built without
	 * requiring authorization, and delivery moves to the main thread before the MultiCallback
	 * mapping.
	 */
	public static SingleMap loadAppConfig() {
		HttpBuilder builder = new HttpBuilder("/api/base/config");
		builder.authorizationRequired = false;
		Single<ConfigBean> source = builder.get(ConfigBean.class);
		source = source.observeOn(AndroidSchedulers.mainThread());
		return new SingleMap(source, new MultiCallback(11));
	}

	/**
	 * The first call registers the instance with HttpMethods and gives each config proxy a
	 * ConfigListener. Later calls return the same instance.
	 */
	public static CommonRepository getInstance() {
		if (instance == null) {
			CommonRepository repository = new CommonRepository();
			HttpMethods.getInstance().listeners.add(repository);
			ServerConfigProxy.getInstance().listener = new ConfigListener(repository);
			ApiConfigProxy.getInstance().listener = new ConfigListener(repository);
			TestConfigProxy.getInstance().listener = new ConfigListener(repository);
			instance = repository;
		}
		return instance;
	}

	/**
	 * Static and read straight from HttpMethods, so it needs no instance.
	 */
	public static long getServerTime() {
		return HttpMethods.getInstance().getServerTime();
	}

	/**
	 * Same shape as loadAppConfig, but against the test config endpoint with its own ConfigBean
	 * type.
	 */
	public static SingleMap loadTestConfig() {
		HttpBuilder builder = new HttpBuilder("/api/base/test/config");
		builder.authorizationRequired = false;
		Single<com.calvenia.datacenter.http.modules.base.base.test.beans.ConfigBean> source = builder
				.get(com.calvenia.datacenter.http.modules.base.base.test.beans.ConfigBean.class);
		source = source.observeOn(AndroidSchedulers.mainThread());
		return new SingleMap(source, new MultiCallback(10));
	}

	/**
	 * Posts the email as a one-entry body with a longer call timeout. Unlike the config loaders,
	 * it does not switch to the main thread, so the subscriber chooses the thread.
	 */
	public static Single<EmailCodeBean> requestEmailCode(String email) {
		HashMap<String, String> params = new HashMap<>();
		params.put("email", email);
		HttpBuilder builder = new HttpBuilder("/api/base/emailCode");
		builder.callTimeout = 30_000;
		builder.body = params;
		return builder.post(EmailCodeBean.class);
	}

	/**
	 * Same as requestEmailCode, with the phone key and endpoint.
	 */
	public static Single<PhoneCodeBean> requestPhoneCode(String phone) {
		HashMap<String, String> params = new HashMap<>();
		params.put("phone", phone);
		HttpBuilder builder = new HttpBuilder("/api/base/phoneCode");
		builder.callTimeout = 30_000;
		builder.body = params;
		return builder.post(PhoneCodeBean.class);
	}

	@Override
	public final void onNeedUpgrade(@NonNull AndroidBean update) {
		CentralHub.getService(ILogger.class)
				.info("com.calvenia.datacenter.repository.CommonRepository", "onNeedUpgrade: " + update);
		getEventBus().post(new NeedUpgradeEvent(update));
	}

	@Override
	public final void onVerifyRequired() {

	}

	@Override
	public final void onRequestIOError(@NonNull HttpBuilder builder, @NonNull String key) {
		// The key is logged before the event is posted, so it appears in the log even when the bus
		// has no subscriber.
		CentralHub.getService(ILogger.class).info("com.calvenia.datacenter.repository.CommonRepository",
				"onRequestIOError: " + key);
		getEventBus().post(new RequestIOErrorEvent(builder, key));
	}

	public final void agreePrivacy() {
		AppProxy proxy = AppProxy.getInstance();
		// Only a change from false to true saves and posts PrivacyAgreedEvent. Calling again after
		// consent does nothing.
		if (!proxy.appInfo.isPrivacyAgreed()) {
			AppInfo i = proxy.appInfo;
			if (!i.isPrivacyAgreed()) {
				i.setPrivacyAgreed(true);
				proxy.save();
			}
			getEventBus().post(new PrivacyAgreedEvent());
		}
	}
}
