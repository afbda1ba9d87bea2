/*
 * Turns the raw answer of a Retrofit GET into a value or an error, as one RxJava map or
 * onErrorResumeNext step. The kind given at construction picks the branch. The builder is used
 * only when an error is converted, and a chain such as the server-config fetch builds one instance
 * per step.
 */
package com.calvenia.datacenter.http;

import com.calvenia.datacenter.http.exceptions.ApiException;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Steps of a raw request (ping, download, server config), by kind:
 * 0: onErrorResumeNext: a transport error becomes an ApiException (code -4 for I/O, listeners
 * told through onRequestIOError).
 * 1: map of a ping response: TRUE when the server answered 2xx.
 * 3: map of a download or server-config response: the (streamed) body when the server answered
 * 2xx.
 */
public class HttpResultFunction implements Function {
	public final HttpBuilder builder;
	public final int kind;

	public HttpResultFunction(HttpBuilder builder, int kind) {
		this.builder = builder;
		this.kind = kind;
	}

	@Override
	public Object apply(Object value) throws Exception {
		switch (kind) {
			case 0:
				return Single.error(HttpMethods.getInstance().convertError(builder, (Throwable) value));
			case 1: {
				Response<ResponseBody> response = (Response<ResponseBody>) value;
				ResponseBody body = response.body();
				if (body != null) {
					// The body is closed before the status check, so a ping frees its connection
					// on both outcomes; only the status is needed.
					body.close();
				}
				if (!response.isSuccessful()) {
					throw HttpMethods.httpError(response);
				}
				return Boolean.TRUE;
			}
			// Every kind other than 0 and 1 lands here, not only 3. On success the body is
			// returned still open, and the next step must close it, as readServerConfig does.
			default: {
				Response<ResponseBody> response = (Response<ResponseBody>) value;
				ResponseBody body = response.body();
				if (!response.isSuccessful() || body == null) {
					if (body != null) {
						body.close();
					}
					throw HttpMethods.httpError(response);
				}
				return body;
			}
		}
	}
}
