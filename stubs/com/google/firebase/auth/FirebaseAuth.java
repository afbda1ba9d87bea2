/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by any
 * registry here): com.google.firebase.auth.FirebaseAuth. Signs in locally; no Firebase project
 * or network is involved.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Signs a Google credential in.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Succeeds for a credential with a non-empty ID token; the user's ID token is
     * "firebase:" + that token.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any non-empty token succeeds at once here, whereas Firebase checks the credential with
        // its backend and fails on a bad one.
        if (credential == null || credential.idToken == null || credential.idToken.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Invalid credential"));
        }
        final FirebaseUser user = new FirebaseUser("firebase:" + credential.idToken);
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }
}
