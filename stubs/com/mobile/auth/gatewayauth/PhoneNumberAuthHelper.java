/*
 * Stand-in for the Alibaba Cloud number-authentication SDK (one-tap carrier sign-in, "Dypns";
 * com.mobile.auth.gatewayauth, not served by any registry): PhoneNumberAuthHelper. There is no
 * carrier here: the device's number is a stand-in SIM number ({@link #setSimPhoneNumber}), the
 * authorisation page is accepted at once, and the login token is "dypns-token." + that number,
 * which the stand-in API server (com.calvenia.stubs.ApiServer) resolves back to the number the
 * way the real backend asks the carrier.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobile.auth.gatewayauth.model.TokenRet;

/**
 * One-tap sign-in helper (singleton).
 */
public class PhoneNumberAuthHelper {

    /** Prefix of the stand-in login token; the rest is the phone number. */
    private static final String TOKEN_PREFIX = "dypns-token.";

    private static PhoneNumberAuthHelper instance;
    private static volatile String simPhoneNumber = "13800000000";

    private TokenResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PhoneNumberAuthHelper() {
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context,
            TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    /**
     * Sets the stand-in SIM's phone number; null = no SIM (one-tap sign-in unavailable).
     */
    public static void setSimPhoneNumber(String phone) {
        simPhoneNumber = phone;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    /** Takes the app's SDK key; not checked. */
    public void setAuthSDKInfo(String info) {
    }

    /** True when the stand-in SIM has a number. */
    public boolean checkEnvAvailable() {
        return simPhoneNumber != null;
    }

    /**
     * Shows (and at once accepts) the authorisation page: the listener gets 600001, then 600000
     * with the token; without a SIM number it gets 600008. Delivered on the main thread.
     */
    public void getLoginToken(Context context, int timeout) {
        // The timeout is ignored here, whereas the SDK reports a timeout failure when the carrier
        // does not answer in time.
        final String phone = simPhoneNumber;
        if (phone == null) {
            post(false, ResultCode.CODE_ERROR_NO_MOBILE_NETWORK_FAIL, "No mobile network", null);
            return;
        }
        post(true, ResultCode.CODE_START_AUTHPAGE_SUCCESS, "Auth page shown", null);
        post(true, ResultCode.CODE_SUCCESS, "Success", TOKEN_PREFIX + phone);
    }

    /** Closes the authorisation page (nothing is shown here). */
    public void quitLoginPage() {
    }

    private void post(final boolean success, String code, String msg, String token) {
        TokenRet ret = new TokenRet();
        ret.setCode(code);
        ret.setMsg(msg);
        ret.setToken(token);
        final String json = ret.toJsonString();
        handler.post(() -> {
            TokenResultListener current = listener;
            if (current == null) {
                return;
            }
            if (success) {
                current.onTokenSuccess(json);
            } else {
                current.onTokenFailed(json);
            }
        });
    }
}
