/*
 * Holds two static helpers. setApiServer points HttpMethods at a server and persists it in AppInfo
 * only when it differs. pickFastestApiServer races pings through ManagerCallback kind 2. That
 * Single always completes with Optional.EMPTY; the chosen url is seen only by the doOnSuccess
 * callback, MultiCallback(2), and errors by MultiCallback(3).
 */
package com.calvenia.datacenter.manager;

import com.calvenia.common.services.MultiCallback;
import com.calvenia.core.Optional;
import com.calvenia.datacenter.http.HttpMethods;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.proxy.beans.AppInfo;

import io.reactivex.Single;

import java.util.List;
import java.util.Objects;

/**
 * Picks the API server (base URL of the "/api/..." requests) among those the server config lists.
 */
public class ApiServerManager {

	/**
	 * Requests go to url from now on; it is kept as the last API server that answered.
	 */
	public static void setApiServer(String url) {
		HttpMethods.getInstance().apiServer = url;
		AppProxy proxy = AppProxy.getInstance();
		AppInfo appInfo = proxy.appInfo;
		// Writes to storage only on a change, so choosing the same server again costs no save.
		if (!Objects.equals(appInfo.getLastSuccessApiServerUrl(), url)) {
			appInfo.setLastSuccessApiServerUrl(url);
			proxy.save();
		}
	}

	/**
	 * Pings every server and takes the first that answers (a single server is taken without a
	 * ping). The result comes once the choice is made; failures are only logged.
	 */
	public static Single<Optional> pickFastestApiServer(List<String> servers) {
		// A null or empty list answers at once with Optional.EMPTY, without any ping.
		if (servers == null || servers.isEmpty()) {
			return Single.just(Optional.EMPTY);
		}
		return Single.create(new ManagerCallback(servers, 2))
				.doOnSuccess(new MultiCallback(2)).doOnError(new MultiCallback(3))
				.map(url -> Optional.EMPTY).onErrorReturnItem(Optional.EMPTY);
	}
}
