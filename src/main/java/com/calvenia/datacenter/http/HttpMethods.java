/*
 * Holds the OkHttp client and Gson instance shared by every HttpBuilder and turns raw Retrofit
 * responses into typed results. parseResult reads the JSON envelope, keeps the server clock in
 * step and alerts listeners about session and upgrade codes. unwrap then turns a non-zero code
 * into an ApiException or supplies an empty value for missing data, and convertError maps
 * transport failures. Listener calls are posted to the main thread from whatever thread parsed the
 * response.
 */
package com.calvenia.datacenter.http;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.services.config.beans.AndroidBean;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.Api;
import com.calvenia.datacenter.http.modules.base.beans.NotRegisterBean;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.jsclient.glimmer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The shared HTTP state: the OkHttp client, the API server in use, the server clock (from the
 * envelope's "time") and the listeners told about upgrade, verify and transport-error answers.
 * Listeners are called on the main thread.
 */
public class HttpMethods {
	/**
	 * volatile, so the double-checked creation in getInstance publishes a fully built instance.
	 */
	private static volatile HttpMethods instance;

	/**
	 * Copy-on-write, so listeners can be added or removed while a notification runs; each loop
	 * also walks its own snapshot copy.
	 */
	public final Collection<Listener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Base URL of "/api/..." requests (ends with "/"), set by ApiServerManager.setApiServer; null
	 * until then, when the first entry of Api.apiServers() is used.
	 */
	public volatile String apiServer;
	public final OkHttpClient client;
	public final Gson gson = new Gson();
	/**
	 * Server time minus device time (ms), from the last envelope; 0 before the first answer.
	 */
	private volatile long serverTimeOffset = 0L;

	public HttpMethods() {
		// HttpTimeoutInterceptor is added as an application interceptor, so it runs before any
		// network interceptor a builder adds.
		client = new OkHttpClient.Builder()
				.connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS)
				.writeTimeout(20, TimeUnit.SECONDS)
				.addInterceptor(new HttpTimeoutInterceptor())
				.build();
	}

	public static HttpMethods getInstance() {
		if (instance == null) {
			synchronized (HttpMethods.class) {
				if (instance == null) {
					instance = new HttpMethods();
				}
			}
		}
		return instance;
	}

	/**
	 * The server clock (epoch ms): device time corrected by the last envelope's time.
	 */
	public long getServerTime() {
		// If the last envelope said 1,000,000 while the device read 999,000, the offset is 1,000
		// ms, and every later call adds one second to the device clock.
		return System.currentTimeMillis() + serverTimeOffset;
	}

	public void updateServerTime(long serverTime) {
		// A missing or zero time keeps the previous offset, so a reply without time does not reset
		// the clock.
		if (serverTime > 0) {
			serverTimeOffset = serverTime - System.currentTimeMillis();
		}
	}

	/**
	 * The API base URL in use: the picked server, else the first of Api.apiServers(); null when
	 * none is set.
	 */
	public String getApiServer() {
		String server = apiServer;
		// Both null and the empty string count as unset.
		if (!TextUtils.isEmpty(server)) {
			return server;
		}
		List<String> servers = Api.apiServers();
		// Null here makes resolveUrl fail with code -4.
		return servers.isEmpty() ? null : servers.get(0);
	}

	/**
	 * An absolute url stays as it is; a path is put after the API base URL.
	 */
	public String resolveUrl(String pathOrUrl) throws ApiException {
		// Only the lowercase prefixes count as absolute; anything else is treated as a path.
		if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
			return pathOrUrl;
		}
		String base = getApiServer();
		if (TextUtils.isEmpty(base)) {
			throw new ApiException(Utils.getApp().getString(R.string.datacenter_http_no_server),
					ApiException.CODE_IO_ERROR, null);
		}
		// Exactly one slash joins base and path. A base ending in / with /api/x drops one slash, a
		// base and path with no slash at the join get one added, and a single slash on either side
		// is kept as is.
		if (base.endsWith("/") && pathOrUrl.startsWith("/")) {
			return base + pathOrUrl.substring(1);
		}
		if (!base.endsWith("/") && !pathOrUrl.startsWith("/")) {
			return base + "/" + pathOrUrl;
		}
		return base + pathOrUrl;
	}

	/**
	 * Reads the API envelope {"code","msg","data","time"} of a response. The server clock follows
	 * "time". Codes 100/101 tell the listeners to verify the session, 102 that an upgrade is
	 * needed; the code itself is left to the caller.
	 */
	public <T> HttpBuilder.Result<T> parseResult(Response<ResponseBody> response, Class<T> cls)
			throws ApiException {
		ResponseBody body = response.body();
		// A non-2xx status or a missing body fails with code -2, and any body is closed first.
		if (!response.isSuccessful() || body == null) {
			if (body != null) {
				body.close();
			}
			throw httpError(response);
		}
		JsonObject root;
		try {
			// string() reads the whole body into memory, and the finally closes it even when
			// parsing fails.
			String text = body.string();
			root = gson.fromJson(text, JsonObject.class);
		} catch (IOException | JsonParseException | ClassCastException e) {
			throw new ApiException(Utils.getApp().getString(R.string.datacenter_http_parse_error),
					ApiException.CODE_PARSE_ERROR, null);
		} finally {
			body.close();
		}
		// Empty text makes Gson return a null root, and an object without code is not an envelope;
		// both are parse errors.
		if (root == null || !root.has("code")) {
			throw new ApiException(Utils.getApp().getString(R.string.datacenter_http_parse_error),
					ApiException.CODE_PARSE_ERROR, null);
		}
		try {
			int code = root.get("code").getAsInt();
			JsonElement msgElement = root.get("msg");
			String msg = msgElement == null || msgElement.isJsonNull() ? "" : msgElement.getAsString();
			JsonElement timeElement = root.get("time");
			long time = timeElement == null || timeElement.isJsonNull() ? 0L : timeElement.getAsLong();
			// Updated for every envelope, success or failure, before the code is examined.
			updateServerTime(time);
			JsonElement data = root.get("data");
			if (data == null) {
				data = JsonNull.INSTANCE;
			}
			T value;
			if (code == 0) {
				// Only a code-0 answer maps data into cls; null data leaves value null, and unwrap
				// fills that in.
				value = data.isJsonNull() ? null : gson.fromJson(data, cls);
			} else {
				value = null;
				// For other codes data is not mapped here; rawData keeps it for unwrap.
				notifyCode(code, data);
			}
			return new HttpBuilder.Result<>(code, msg, value, time, data);
		} catch (RuntimeException e) {
			// Any RuntimeException while reading the fields, such as a non-numeric code or a Gson
			// mapping error on data, becomes a parse error.
			throw new ApiException(Utils.getApp().getString(R.string.datacenter_http_parse_error),
					ApiException.CODE_PARSE_ERROR, null);
		}
	}

	/**
	 * The value of a code-0 envelope (an empty bean when data is null), else the ApiException
	 * for the code; data is mapped for the codes that carry one (107: NotRegisterBean, 102:
	 * AndroidBean).
	 */
	public <T> T unwrap(HttpBuilder.Result<T> result, Class<T> cls) throws ApiException {
		if (result.code != 0) {
			// The error data is mapped again from rawData, apart from the mapping notifyCode did.
			throw new ApiException(result.msg, result.code, mapErrorData(result.code, result.rawData));
		}
		if (result.data != null) {
			return result.data;
		}
		// A code-0 answer with null data and cls Boolean emits FALSE.
		return emptyValue(cls);
	}

	/**
	 * A transport error as ApiException: an I/O error becomes code -4 and the listeners are told
	 * (onRequestIOError); ApiExceptions pass unchanged.
	 */
	public Throwable convertError(HttpBuilder builder, Throwable error) {
		if (error instanceof ApiException) {
			return error;
		}
		if (error instanceof IOException) {
			// The key is the builder's unresolved url, such as an /api path, or "" when no builder
			// is given.
			final String key = builder == null ? "" : builder.url;
			// Posted to the main thread, so this method returns the converted error without
			// waiting for the listeners.
			AndroidSchedulers.mainThread().scheduleDirect(() -> {
				for (Listener listener : new ArrayList<>(listeners)) {
					listener.onRequestIOError(builder, key);
				}
			});
			String message = Utils.getApp().getString(R.string.datacenter_http_io_error);
			ApiException apiException = new ApiException(message, ApiException.CODE_IO_ERROR, null);
			// The original IOException stays reachable as the cause.
			apiException.initCause(error);
			return apiException;
		}
		if (error instanceof JsonParseException) {
			return new ApiException(Utils.getApp().getString(R.string.datacenter_http_parse_error),
					ApiException.CODE_PARSE_ERROR, null);
		}
		// Any other error passes through unchanged.
		return error;
	}

	/**
	 * ApiException code -2 for an HTTP status other than 2xx.
	 */
	public static ApiException httpError(Response<?> response) {
		ResponseBody errorBody = response.errorBody();
		if (errorBody != null) {
			// The error body is closed unread, and the message holds only the status code and
			// reason.
			errorBody.close();
		}
		return new ApiException("HTTP " + response.code() + " " + response.message(),
				ApiException.CODE_HTTP_ERROR, null);
	}

	private void notifyCode(int code, JsonElement data) {
		if (code == ApiException.CODE_TOKEN_INVALID || code == ApiException.CODE_TOKEN_EXPIRED) {
			AndroidSchedulers.mainThread().scheduleDirect(() -> {
				for (Listener listener : new ArrayList<>(listeners)) {
					listener.onVerifyRequired();
				}
			});
		} else if (code == ApiException.CODE_NEED_UPGRADE) {
			// When data is absent or does not map to AndroidBean, no listener is told.
			final AndroidBean update = (AndroidBean) mapErrorData(code, data);
			if (update != null) {
				AndroidSchedulers.mainThread().scheduleDirect(() -> {
					for (Listener listener : new ArrayList<>(listeners)) {
						listener.onNeedUpgrade(update);
					}
				});
			}
		}
	}

	private Object mapErrorData(int code, JsonElement data) {
		// Without data there is no mapped value for any code.
		if (data == null || data.isJsonNull()) {
			return null;
		}
		try {
			if (code == ApiException.CODE_NOT_REGISTERED) {
				return gson.fromJson(data, NotRegisterBean.class);
			}
			if (code == ApiException.CODE_NEED_UPGRADE) {
				return gson.fromJson(data, AndroidBean.class);
			}
		} catch (RuntimeException e) {
			// A data shape Gson cannot map gives null instead of failing the parse.
			return null;
		}
		// Codes other than 107 and 102 carry no mapped data.
		return null;
	}

	/**
	 * Stands in for a null data of a success, so the Single has a value: "" for String, false /
	 * 0 for the boxed types, else a bean with no field set.
	 */
	private <T> T emptyValue(Class<T> cls) throws ApiException {
		Object value;
		if (cls == String.class) {
			value = "";
		} else if (cls == Boolean.class) {
			value = Boolean.FALSE;
		} else if (cls == Integer.class) {
			value = 0;
		} else if (cls == Long.class) {
			value = 0L;
		} else if (cls == Double.class) {
			value = 0d;
		} else if (cls == Object.class) {
			// A bare Object covers callers that ignore data, such as the log upload in
			// FileUploadTask.
			value = new Object();
		} else {
			try {
				// Gson builds the bean from {}, so every field keeps its default; a type it cannot
				// build that way gives null and then a parse error.
				value = gson.fromJson(new JsonObject(), cls);
			} catch (RuntimeException e) {
				value = null;
			}
		}
		if (value == null) {
			throw new ApiException(Utils.getApp().getString(R.string.datacenter_http_parse_error),
					ApiException.CODE_PARSE_ERROR, null);
		}
		// Every branch produced an instance of cls, so the cast succeeds.
		return cls.cast(value);
	}

	/**
	 * Every callback is posted to the main thread through scheduleDirect, separately from the
	 * Single of the request that triggered it.
	 */
	public interface Listener {
		void onNeedUpgrade(@NonNull AndroidBean update);

		void onVerifyRequired();

		void onRequestIOError(@NonNull HttpBuilder builder, @NonNull String key);
	}
}
