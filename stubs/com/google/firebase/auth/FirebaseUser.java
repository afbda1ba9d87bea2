/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by any
 * registry here): com.google.firebase.auth.FirebaseUser.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The signed-in user. Its ID token is "firebase:" followed by the Google ID token it signed in
 * with, which the stand-in API server (com.calvenia.stubs.ApiServer) accepts as a Google login
 * payload.
 */
public class FirebaseUser {

    private final String idToken;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // The forceRefresh flag is ignored here, whereas Firebase fetches a fresh token when it is
        // true.
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
