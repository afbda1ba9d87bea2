/*
 * Builds and sends one API call. get, post and request all produce a deferred Single. On subscribe
 * it resolves the url through HttpMethods, builds a Retrofit service for this request (with a
 * progress interceptor if asked), reads the token and device headers, and sends.
 * HttpMethods.parseResult reads the reply, convertError maps failures, and HttpWrapper wraps the
 * result. Fields read at send time can still change before subscribing, but the service is cached
 * once built.
 */
package com.calvenia.datacenter.http;

import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.calvenia.datacenter.DataCenter;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.Api;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One request. url is a path under the API server ("/api/...") or an absolute url. Set the
 * fields, then call get (GET, params as query), post (POST, body as JSON, else params) or
 * request (POST, params as JSON, else body). The value is the envelope's data mapped to the
 * class; an envelope code other than 0 fails with ApiException(msg, code, data). The request runs
 * on the io scheduler. Headers: "token" (when authorizationRequired and a token is stored),
 * "machinecode" and "oaid" (DataCenter.headers).
 */
public class HttpBuilder {
	/**
	 * Call timeout of ping requests (ms) when none is set.
	 */
	public static final int PING_TIMEOUT = 5_000;

	/**
	 * Resolved again on every send, so a change of the API server between sends reaches the call.
	 */
	public final String url;
	/**
	 * When this is false, or when pingMode is set, no token header is sent.
	 */
	public boolean authorizationRequired = true;
	/**
	 * Timeout of this request in ms; null keeps the client's defaults.
	 */
	public Integer callTimeout;
	/**
	 * post sends body when it is set and params otherwise, while request prefers params over body.
	 */
	public Object body;
	/**
	 * For get, only entries whose key and value are both non-null become query parameters.
	 */
	public Map<String, Object> params;
	/**
	 * Reports download progress to progressListener.
	 */
	public boolean supportProgress;
	public ProgressListener progressListener;
	/**
	 * A reachability probe: short timeout, no session header.
	 */
	public boolean pingMode;
	/**
	 * Number of this request in the process (Api.requestSequence).
	 */
	public final int sequence;
	private Api service;

	public HttpBuilder(String url) {
		this.url = url;
		// incrementAndGet on the shared counter gives each builder a distinct number, one above
		// the builder created just before it.
		this.sequence = Api.requestSequence.incrementAndGet();
	}

	/**
	 * Applies the mode defaults (ping: short timeout) and builds the Retrofit service. Throws
	 * IllegalStateException when url cannot be resolved (no API server set).
	 */
	public void prepare() {
		// Applied only when no timeout was set, so an explicit callTimeout wins even in pingMode;
		// pingMode with null gives 5000 ms.
		if (pingMode && callTimeout == null) {
			callTimeout = PING_TIMEOUT;
		}
		String fullUrl;
		try {
			fullUrl = HttpMethods.getInstance().resolveUrl(url);
		} catch (ApiException e) {
			// Turns the checked ApiException into an unchecked one, so prepare and createService
			// need no throws clause.
			throw new IllegalStateException(e.getMessage(), e);
		}
		HttpUrl parsed = HttpUrl.get(fullUrl);
		// Keeps scheme, host and port, and drops the path, query and fragment. A url with path
		// /v1/x and query a=1 becomes its origin with path /, the base URL that Retrofit requires.
		HttpUrl baseUrl = parsed.newBuilder().encodedPath("/").query(null).fragment(null).build();
		OkHttpClient client = HttpMethods.getInstance().client;
		// The shared client is left untouched; a derived client gets the interceptor, so only this
		// request reports progress.
		if (supportProgress && progressListener != null) {
			final ProgressListener listener = progressListener;
			client = client.newBuilder().addNetworkInterceptor(chain -> {
				okhttp3.Response response = chain.proceed(chain.request());
				ResponseBody responseBody = response.body();
				// A response without a body passes through unwrapped.
				if (responseBody == null) {
					return response;
				}
				return response.newBuilder()
						.body(new ProgressResponseBody(responseBody, listener))
						.build();
			}).build();
		}
		service = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create(HttpMethods.getInstance().gson))
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()
				.create(Api.class);
	}

	/**
	 * The Retrofit service of this request (prepare() first if not yet done).
	 */
	public Api createService() {
		// Built only once, so later changes to supportProgress or progressListener do not reach
		// the cached service; callTimeout and the headers are still read on each send.
		if (service == null) {
			prepare();
		}
		return service;
	}

	public <T> Single<T> get(Class<T> cls) {
		// GET: params become the query and body is ignored.
		return requestResult(cls, false, params).map(result -> HttpMethods.getInstance().unwrap(result, cls));
	}

	public <T> Single<T> post(Class<T> cls) {
		return requestResult(cls, true, body != null ? body : params)
				.map(result -> HttpMethods.getInstance().unwrap(result, cls));
	}

	public <T> Single<T> request(Class<T> cls) {
		return requestResult(cls).map(result -> HttpMethods.getInstance().unwrap(result, cls));
	}

	/**
	 * As request, but emits the whole envelope and does not fail on a code other than 0.
	 */
	public <T> Single<Result<T>> requestResult(Class<T> cls) {
		return requestResult(cls, true, params != null ? params : body);
	}

	private <T> Single<Result<T>> requestResult(Class<T> cls, boolean post, Object payload) {
		// defer postpones every read below until subscribe, so the token, headers, locale and
		// timeout are those current at send time, and each resubscription sends a new request.
		Single<Response<ResponseBody>> call = Single.defer(() -> {
			// Runs before createService, so with no API server the Single fails with resolveUrl's
			// ApiException (code -4), not prepare's IllegalStateException.
			String fullUrl = HttpMethods.getInstance().resolveUrl(url);
			Api api = createService();
			Map<String, String> headers = DataCenter.getInstance().headers;
			String token = null;
			if (authorizationRequired && !pingMode) {
				token = SelfInfoProxy.getInstance().token;
				// An empty stored token counts as none and is sent as null.
				if (TextUtils.isEmpty(token)) {
					token = null;
				}
			}
			// The timeout is passed as a header value built by
			// HttpTimeoutInterceptor.Timeout.CallTimeout; null leaves the client's 15 s connect
			// and 20 s read and write timeouts.
			String timeout = callTimeout == null ? null
					: HttpTimeoutInterceptor.Timeout.CallTimeout.header(callTimeout);
			String machineCode = headers.get("machinecode");
			String oaid = headers.get("oaid");
			// A language tag such as en-US and the app's version code go with every request.
			String lang = Locale.getDefault().toLanguageTag();
			String version = String.valueOf(AppUtils.getAppVersionCode());
			if (post) {
				// A null payload is replaced by an empty map, so an empty JSON object is posted.
				return api.post(timeout, token, machineCode, oaid, lang, version, null, fullUrl,
						payload != null ? payload : new HashMap<String, Object>());
			}
			Map<String, Object> query = new HashMap<>();
			if (payload instanceof Map) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) payload).entrySet()) {
					if (entry.getKey() != null && entry.getValue() != null) {
						// Keys are converted with String.valueOf; values are passed on as objects.
						query.put(String.valueOf(entry.getKey()), entry.getValue());
					}
				}
			}
			return api.query(timeout, token, machineCode, oaid, lang, version, null, fullUrl, query);
		});
		// Parsing comes before error conversion, so an ApiException from parseResult passes
		// through unchanged while a raw transport IOException becomes code -4.
		Single<Result<T>> result = call
				.map(response -> HttpMethods.getInstance().parseResult(response, cls))
				.onErrorResumeNext(error -> Single.error(HttpMethods.getInstance().convertError(this, error)))
				.subscribeOn(Schedulers.io());
		return HttpWrapper.wrap(result);
	}

	/**
	 * A parsed API envelope. data is the mapped data of a code-0 answer (null when absent).
	 */
	public static class Result<T> {
		public final int code;
		public final String msg;
		public final T data;
		/**
		 * Server time from the envelope in ms, or 0 when it is absent.
		 */
		public final long time;
		/**
		 * transient keeps it out of Gson serialization. It holds data even for codes other than 0,
		 * so unwrap can still map the error data.
		 */
		public final transient JsonElement rawData;

		public Result(int code, String msg, T data, long time, JsonElement rawData) {
			this.code = code;
			this.msg = msg;
			this.data = data;
			this.time = time;
			this.rawData = rawData;
		}
	}

	/**
	 * Told how far a download with supportProgress has got.
	 */
	public interface ProgressListener {
		/**
		 * contentLength is -1 when unknown. Called on the network thread.
		 */
		void onProgress(long bytesRead, long contentLength);
	}

	/**
	 * A response body that reports each read to a ProgressListener.
	 */
	private static final class ProgressResponseBody extends ResponseBody {
		private final ResponseBody delegate;
		private final ProgressListener listener;
		/**
		 * Created on the first source call and reused afterwards, so all reads share one counting
		 * stream and the total is never reset.
		 */
		private BufferedSource source;

		ProgressResponseBody(ResponseBody delegate, ProgressListener listener) {
			this.delegate = delegate;
			this.listener = listener;
		}

		@Override
		public MediaType contentType() {
			return delegate.contentType();
		}

		@Override
		public long contentLength() {
			return delegate.contentLength();
		}

		@Override
		public BufferedSource source() {
			if (source == null) {
				source = Okio.buffer(countingSource(delegate.source()));
			}
			return source;
		}

		private Source countingSource(Source input) {
			return new ForwardingSource(input) {
				private long total = 0L;

				@Override
				public long read(Buffer sink, long byteCount) throws IOException {
					long read = super.read(sink, byteCount);
					// -1 marks the end of the stream and is not added to total. A 1000-byte body
					// read in two 500-byte chunks reports 500, then 1000, then 1000 again for the
					// final read.
					if (read != -1) {
						total += read;
					}
					listener.onProgress(total, delegate.contentLength());
					return read;
				}
			};
		}
	}
}
