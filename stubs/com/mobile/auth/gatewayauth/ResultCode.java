/*
 * Stand-in for the Alibaba Cloud number-authentication SDK (one-tap carrier sign-in, "Dypns";
 * com.mobile.auth.gatewayauth, not served by any registry): ResultCode.
 */
package com.mobile.auth.gatewayauth;

/**
 * Result codes carried in the listener's JSON.
 */
public final class ResultCode {

    /** The login token was obtained. */
    public static final String CODE_SUCCESS = "600000";
    /** The authorisation page was shown. */
    public static final String CODE_START_AUTHPAGE_SUCCESS = "600001";
    /** No SIM / mobile network for one-tap sign-in. */
    public static final String CODE_ERROR_NO_MOBILE_NETWORK_FAIL = "600008";
    /** The user left the authorisation page. */
    public static final String CODE_ERROR_USER_CANCEL = "700000";

    private ResultCode() {
    }
}
