/*
 * Carries a failure as a numeric code plus an optional payload, so callers branch on the code
 * rather than on the message text.
 */
package com.calvenia.datacenter.http.exceptions;

/**
 * An error answer of the API (envelope code other than 0) or a local request failure.
 * code: the envelope code, or one of the negative local codes below. data: the envelope's data
 * mapped for the codes that carry one (a NotRegisterBean for 107), else null.
 */
public class ApiException extends Exception {
	/**
	 * The user cancelled (login page closed, download cancelled).
	 */
	public static final int CODE_CANCELED = -1;
	/**
	 * The server answered with an HTTP status other than 2xx.
	 */
	public static final int CODE_HTTP_ERROR = -2;
	/**
	 * The answer could not be read as the API envelope.
	 */
	public static final int CODE_PARSE_ERROR = -3;
	/**
	 * No answer: connection failed or timed out (I/O error).
	 */
	public static final int CODE_IO_ERROR = -4;
	/**
	 * The token is invalid; the session has to be verified again. Never toasted.
	 */
	public static final int CODE_TOKEN_INVALID = 100;
	/**
	 * The token has expired or the user was logged out elsewhere. Never toasted.
	 */
	public static final int CODE_TOKEN_EXPIRED = 101;
	/**
	 * The app must be upgraded; data is an AndroidBean.
	 */
	public static final int CODE_NEED_UPGRADE = 102;
	/**
	 * The third-party or phone account is not registered yet; data is a NotRegisterBean.
	 */
	public static final int CODE_NOT_REGISTERED = 107;
	/**
	 * The lottery is not running now.
	 */
	public static final int CODE_LOTTERY_NOT_DURING = 108;
	/**
	 * The lottery has already been drawn by this user.
	 */
	public static final int CODE_LOTTERY_COMPLETED = 109;

	public final int code;
	public final Object data;

	/**
	 * message becomes the Exception message, which toString shows; data may be null.
	 */
	public ApiException(String message, int code, Object data) {
		super(message);
		this.code = code;
		this.data = data;
	}

	@Override
	public String toString() {
		// data is left out, so logging an exception never prints its payload.
		return "ApiException{code=" + code + ", message=" + getMessage() + "}";
	}
}
