/*
 * Adapts the Activity Result API to ClashStateManager: it reports to the manager whether the
 * launched screen ended with RESULT_OK.
 */
package com.calvenia.vpn.manager.clash;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Activity results for the Clash manager; kind 2 is the answer to the VPN-permission request.
 */
public final class ClashConsentCallback implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final ClashStateManager manager;

    public ClashConsentCallback(ClashStateManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // Every kind reaches the default branch, so kind does not change the behaviour. Any result
        // code other than RESULT_OK, including cancel, reports false.
        switch (kind) {
            default:
                manager.onConsentResult(result.getResultCode() == Activity.RESULT_OK);
                return;
        }
    }
}
