/*
 * Stand-in for the Alibaba Cloud number-authentication SDK (one-tap carrier sign-in, "Dypns";
 * com.mobile.auth.gatewayauth, not served by any registry): TokenResultListener.
 */
package com.mobile.auth.gatewayauth;

/**
 * Receives the SDK's results as JSON text (see {@link com.mobile.auth.gatewayauth.model.TokenRet}).
 */
public interface TokenResultListener {

    void onTokenSuccess(String json);

    void onTokenFailed(String json);
}
