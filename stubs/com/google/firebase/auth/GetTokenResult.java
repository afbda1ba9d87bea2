/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by any
 * registry here): com.google.firebase.auth.GetTokenResult.
 */
package com.google.firebase.auth;

/**
 * A Firebase ID token of the signed-in user.
 */
public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
