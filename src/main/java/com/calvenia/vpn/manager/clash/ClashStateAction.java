/*
 * Carries the screen that is connecting, so the Connector can show the VPN-permission request
 * through that fragment's registered launcher, or fail the connect when none is registered.
 */
package com.calvenia.vpn.manager.clash;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

/**
 * What a connect does when the VPN permission is missing; the kind picks the screen action:
 * kind 5 asks through the launcher the fragment registered with the manager.
 */
public final class ClashStateAction {
    public final int kind;
    public final ClashStateManager manager;
    public final Fragment fragment;

    public ClashStateAction(int kind, ClashStateManager manager, Fragment fragment) {
        this.kind = kind;
        this.manager = manager;
        this.fragment = fragment;
    }

    /**
     * Shows the VPN-permission request; with no launcher (the screen is gone) the request counts
     * as refused.
     */
    public final void launch(Intent consent) {
        // Every kind takes this same path, since the switch has only a default branch.
        switch (kind) {
            default: {
                ActivityResultLauncher<Intent> launcher = manager.launchers.get(fragment);
                if (launcher == null) {
                    // Reaches the waiting connect through ClashStateManager.consentEmitter, which
                    // Connector.connect sets before calling launch, so the connect fails at once
                    // with ApiException -4.
                    manager.onConsentResult(false);
                    return;
                }
                launcher.launch(consent);
                return;
            }
        }
    }
}
