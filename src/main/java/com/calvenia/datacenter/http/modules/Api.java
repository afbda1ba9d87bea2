/*
 * Declares the three Retrofit calls every request goes through, each with the same header set, and
 * resolves the server addresses. fetchUrlAt walks the server-config list round-robin from a start
 * index, recursing once per failed url. Each attempt builds its own HttpBuilder, runs on the io
 * scheduler, maps the body through HttpResultFunction and readServerConfig, and records the url
 * that answered in AppProxy. splitUrls and resourceUrls turn a property or a string array into a
 * list without empty entries, so an empty list means nothing usable was found.
 */
package com.calvenia.datacenter.http.modules;

import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.services.config.beans.ServerConfigBean;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.HttpMethods;
import com.calvenia.datacenter.http.HttpResultFunction;
import com.calvenia.datacenter.http.HttpTimeoutInterceptor;
import com.calvenia.datacenter.http.HttpWrapper;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.proxy.ServerConfigProxy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jsclient.glimmer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The Retrofit service behind HttpBuilder, and the server-address setting.
 * <p>
 * Server address: the server-config URL list (where the version check fetches the server config)
 * is the system property "calvenia.server_config_urls" (comma-separated URLs) when set, else the
 * resource array datacenter_server_config_urls. The API servers (base URLs of "/api/..." paths)
 * are the system property "calvenia.api_servers" when set, else the "apiServers" of the server
 * config in use, else the resource array datacenter_api_servers.
 */
public interface Api {
	/**
	 * Counts the requests built in this process.
	 */
	AtomicInteger requestSequence = new AtomicInteger(0);

	/**
	 * The property is read on every call of serverConfigUrls and apiServers, so a value set at run
	 * time takes effect on the next lookup.
	 */
	String SERVER_CONFIG_URLS_PROPERTY = "calvenia.server_config_urls";
	String API_SERVERS_PROPERTY = "calvenia.api_servers";

	/**
	 * A raw GET of an absolute url (ping, download, server config); the body is streamed.
	 */
	@Streaming
	@GET
	Single<Response<ResponseBody>> get(@Header(HttpTimeoutInterceptor.Timeout.CallTimeout.HEADER) String callTimeout,
									   @Header("token") String token,
									   @Header("machinecode") String machineCode,
									   @Header("oaid") String oaid,
									   @Header("lang") String lang,
									   @Header("version") String version,
									   @Header("Range") String range,
									   @Url String url);

	/**
	 * An API GET, params as query.
	 */
	@GET
	Single<Response<ResponseBody>> query(@Header(HttpTimeoutInterceptor.Timeout.CallTimeout.HEADER) String callTimeout,
										 @Header("token") String token,
										 @Header("machinecode") String machineCode,
										 @Header("oaid") String oaid,
										 @Header("lang") String lang,
										 @Header("version") String version,
										 @Header("Range") String range,
										 @Url String url,
										 @QueryMap Map<String, Object> params);

	/**
	 * An API POST, body as JSON.
	 */
	@POST
	Single<Response<ResponseBody>> post(@Header(HttpTimeoutInterceptor.Timeout.CallTimeout.HEADER) String callTimeout,
										@Header("token") String token,
										@Header("machinecode") String machineCode,
										@Header("oaid") String oaid,
										@Header("lang") String lang,
										@Header("version") String version,
										@Header("Range") String range,
										@Url String url,
										@Body Object body);

	/**
	 * The server-config URL list of the server-address setting.
	 */
	static List<String> serverConfigUrls() {
		// An unset, empty or comma-only property yields an empty list and falls through to the
		// resource array.
		List<String> urls = splitUrls(System.getProperty(SERVER_CONFIG_URLS_PROPERTY));
		if (urls.isEmpty()) {
			urls = resourceUrls(R.array.datacenter_server_config_urls);
		}
		return urls;
	}

	/**
	 * The API servers of the server-address setting (see the class comment), in order.
	 */
	static List<String> apiServers() {
		// A property with at least one non-blank entry wins outright; neither the server config
		// nor the resources are consulted.
		List<String> urls = splitUrls(System.getProperty(API_SERVERS_PROPERTY));
		if (!urls.isEmpty()) {
			return urls;
		}
		// The proxy's current serverConfig is read at call time. A null config, data or apiServers
		// skips straight to the resource array.
		ServerConfigBean config = ServerConfigProxy.getInstance().serverConfig;
		if (config != null && config.getData() != null && config.getData().getApiServers() != null) {
			for (String url : config.getData().getApiServers()) {
				// Null and empty entries are dropped and the rest are trimmed; if none remains,
				// the resource array is used.
				if (!TextUtils.isEmpty(url)) {
					urls.add(url.trim());
				}
			}
			if (!urls.isEmpty()) {
				return urls;
			}
		}
		return resourceUrls(R.array.datacenter_api_servers);
	}

	/**
	 * Fetches the server config from urls[index]; on failure tries the next url (wrapping round)
	 * until it is back at startIndex, then fails with the last error. The url that answered is
	 * stored as AppInfo.lastSuccessServerConfigUrl.
	 */
	static Single<ServerConfigBean> fetchUrlAt(int startIndex, int index, List<String> urls) {
		// Checked before urls.get, so an empty list fails as an I/O error rather than an
		// IndexOutOfBoundsException. Callers must pass 0 <= index < urls.size().
		if (urls == null || urls.isEmpty()) {
			return Single.error(new ApiException(
					Utils.getApp().getString(R.string.datacenter_http_no_server),
					ApiException.CODE_IO_ERROR, null));
		}
		final String url = urls.get(index);
		// Example with three urls and startIndex 1: it tries 1, then 2, then 0. After 0 fails,
		// next is 1 again and the error is passed on. With one url, next equals startIndex at
		// once, so there is a single attempt.
		final int next = (index + 1) % urls.size();
		// defer builds a new HttpBuilder and request on each subscription, so every attempt and
		// every resubscription prepares its own request. subscribeOn moves that work to the io
		// scheduler.
		Single<ServerConfigBean> single = Single.defer(() -> {
			HttpBuilder builder = new HttpBuilder(url);
			builder.authorizationRequired = false;
			builder.prepare();
			// callTimeout is read after prepare(). Null means no marker header is sent, and the
			// client's own timeouts apply.
			Integer timeout = builder.callTimeout;
			// Only the timeout marker and the url are given; token, machine code, oaid, lang,
			// version and Range are null, and Retrofit leaves null headers out.
			Single response = builder.createService()
					.get(timeout == null ? null : HttpTimeoutInterceptor.Timeout.CallTimeout.header(timeout),
							null, null, null, null, null, null, url);
			// Order matters. The status check (kind 3) runs first, so readServerConfig only sees a
			// 2xx body. onErrorResumeNext comes last, so transport, HTTP and parse errors all pass
			// through kind 0's conversion.
			Single<ServerConfigBean> config = response
					.map(new HttpResultFunction(builder, 3))
					.map(body -> readServerConfig((ResponseBody) body))
					.onErrorResumeNext(new HttpResultFunction(builder, 0));
			return config;
		}).subscribeOn(Schedulers.io());
		return HttpWrapper.wrap(single)
				.map(config -> {
					AppProxy proxy = AppProxy.getInstance();
					proxy.appInfo.setLastSuccessServerConfigUrl(url);
					proxy.save();
					return config;
				})
				.onErrorResumeNext(error -> next == startIndex ? Single.error(error)
						: fetchUrlAt(startIndex, next, urls));
	}

	/**
	 * The server config is a JSON document {"data": {...}}; an envelope's "time", if present,
	 * sets the server clock.
	 */
	static ServerConfigBean readServerConfig(ResponseBody body) throws Exception {
		try {
			// string() reads the whole answer into memory, even though the GET is streamed.
			String text = body.string();
			JsonObject root = HttpMethods.getInstance().gson.fromJson(text, JsonObject.class);
			// Anything but an object with an object under data becomes a parse error, including
			// the null that Gson returns for empty text.
			if (root == null || !root.has("data") || !root.get("data").isJsonObject()) {
				throw new ApiException(Utils.getApp().getString(R.string.datacenter_http_parse_error),
						ApiException.CODE_PARSE_ERROR, null);
			}
			JsonElement time = root.get("time");
			// The clock is updated before the config is mapped, so it changes even if the mapping
			// then fails.
			if (time != null && time.isJsonPrimitive()) {
				HttpMethods.getInstance().updateServerTime(time.getAsLong());
			}
			// The whole root is mapped, not only data, so the config is reached through
			// ServerConfigBean's own data field (getData()).
			return HttpMethods.getInstance().gson.fromJson(root, ServerConfigBean.class);
		} finally {
			// The body is always closed here, which releases the streamed connection that kind 3
			// left open.
			body.close();
		}
	}

	/**
	 * Splits on commas, trims each part and drops the empty ones: " a , ,b " gives [a, b]. Null or
	 * empty input gives a new empty list that the caller may add to.
	 */
	static List<String> splitUrls(String value) {
		List<String> urls = new ArrayList<>();
		if (TextUtils.isEmpty(value)) {
			return urls;
		}
		for (String part : value.split(",")) {
			String url = part.trim();
			if (!url.isEmpty()) {
				urls.add(url);
			}
		}
		return urls;
	}

	static List<String> resourceUrls(int arrayId) {
		String[] values;
		try {
			values = Utils.getApp().getResources().getStringArray(arrayId);
		} catch (RuntimeException e) {
			return new ArrayList<>();
		}
		List<String> urls = new ArrayList<>();
		Collections.addAll(urls, values);
		// Only empty strings are removed; entries are not trimmed, unlike in splitUrls.
		urls.removeIf(TextUtils::isEmpty);
		return urls;
	}
}
