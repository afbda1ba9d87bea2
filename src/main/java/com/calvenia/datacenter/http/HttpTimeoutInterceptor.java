/*
 * Reads a per-call timeout from a marker header that the Api calls carry and turns it into OkHttp
 * chain timeouts, so one client can serve calls with different limits.
 */
package com.calvenia.datacenter.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Applies a per-request timeout: a request carrying the Timeout.CallTimeout header (milliseconds)
 * gets that connect, read and write timeout; the header itself is not sent.
 */
public class HttpTimeoutInterceptor implements Interceptor {

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		String value = request.header(Timeout.CallTimeout.HEADER);
		if (value == null) {
			return chain.proceed(request);
		}
		// The header is removed before its value is checked, so it never reaches the server, even
		// when the value is blank, unparsable or not positive.
		request = request.newBuilder().removeHeader(Timeout.CallTimeout.HEADER).build();
		int ms;
		try {
			// The value is trimmed, so " 1500 " parses as 1500.
			ms = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return chain.proceed(request);
		}
		// Example: "1500" gives 1500 ms for connect, read and write; "0" or "-5" keeps the
		// client's own timeouts.
		if (ms <= 0) {
			return chain.proceed(request);
		}
		return chain.withConnectTimeout(ms, TimeUnit.MILLISECONDS)
				.withReadTimeout(ms, TimeUnit.MILLISECONDS)
				.withWriteTimeout(ms, TimeUnit.MILLISECONDS)
				.proceed(request);
	}

	public static class Timeout {
		public static class CallTimeout {
			/**
			 * Name of the request header that carries the timeout.
			 */
			public static final String HEADER = "X-Call-Timeout";

			/**
			 * The header value for a timeout of ms milliseconds.
			 */
			public static String header(int ms) {
				return String.valueOf(ms);
			}
		}
	}
}
