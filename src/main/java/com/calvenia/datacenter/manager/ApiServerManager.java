package com.calvenia.datacenter.manager;

import com.calvenia.common.services.MultiCallback;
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
		if (!Objects.equals(appInfo.getLastSuccessApiServerUrl(), url)) {
			appInfo.setLastSuccessApiServerUrl(url);
			proxy.save();
		}
	}

	/**
	 * Pings every server and takes the first that answers (a single server is taken without a
	 * ping). Failures are only logged.
	 */
	public static void pickFastestApiServer(List<String> servers) {
		if (servers == null || servers.isEmpty()) {
			return;
		}
		Single.create(new ManagerCallback(servers, 2))
				.subscribe(new MultiCallback(2), new MultiCallback(3));
	}
}
