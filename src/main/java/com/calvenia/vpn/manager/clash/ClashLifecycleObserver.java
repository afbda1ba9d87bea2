/*
 * Lifecycle observer tied to one fragment. On destroy it removes that fragment's entry from the
 * manager's launchers and then unregisters itself. After that, neither the manager nor the
 * lifecycle refers to it.
 */
package com.calvenia.vpn.manager.clash;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Removes a screen's VPN-permission launcher from the manager when the screen is destroyed.
 */
public final class ClashLifecycleObserver implements DefaultLifecycleObserver {
    public final ClashStateManager manager;
    public final Fragment fragment;

    public ClashLifecycleObserver(ClashStateManager manager, Fragment fragment) {
        this.manager = manager;
        this.fragment = fragment;
    }

    @Override
    public final void onDestroy(@NonNull LifecycleOwner owner) {
        manager.launchers.remove(fragment);
        // Removing itself here means the observer gets no more events and is not kept by a
        // lifecycle that outlives the fragment.
        owner.getLifecycle().removeObserver(this);
    }
}
