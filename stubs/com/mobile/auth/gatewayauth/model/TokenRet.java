/*
 * Stand-in for the Alibaba Cloud number-authentication SDK (one-tap carrier sign-in, "Dypns";
 * com.mobile.auth.gatewayauth, not served by any registry): model.TokenRet.
 */
package com.mobile.auth.gatewayauth.model;

import com.google.gson.Gson;

/**
 * One listener result: code, message and (on success) the login token.
 */
public class TokenRet {

    private String code;
    private String msg;
    private String token;

    public static TokenRet fromJson(String json) {
        return new Gson().fromJson(json, TokenRet.class);
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
