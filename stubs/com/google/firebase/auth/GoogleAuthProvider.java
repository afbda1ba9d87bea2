/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by any
 * registry here): com.google.firebase.auth.GoogleAuthProvider.
 */
package com.google.firebase.auth;

/**
 * Turns a Google ID token into a Firebase credential.
 */
public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The access token is dropped here, whereas Firebase keeps both tokens in the credential.
        return new AuthCredential(idToken);
    }
}
