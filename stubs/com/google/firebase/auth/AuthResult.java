/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by any
 * registry here): com.google.firebase.auth.AuthResult.
 */
package com.google.firebase.auth;

/**
 * Result of a sign-in.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
