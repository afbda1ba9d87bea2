/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by any
 * registry here): com.google.firebase.auth.AuthCredential.
 */
package com.google.firebase.auth;

/**
 * A sign-in credential of one provider, holding the provider's ID token.
 */
public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
