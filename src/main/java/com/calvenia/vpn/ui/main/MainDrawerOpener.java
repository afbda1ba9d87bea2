package com.calvenia.vpn.ui.main;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class MainDrawerOpener implements HomeFragment.Listener, SingleOnSubscribe {
    public final MainActivity activity;

    public MainDrawerOpener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void subscribe(SingleEmitter singleEmitter) {
        String requestLogin = MainActivity.REQUEST_LOGIN;
        MainActivity mainActivity = this.activity;
        if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            View drawer = mainActivity.drawerLayout.findDrawerWithGravity(8388611);
            if (drawer != null ? DrawerLayout.isDrawerOpen(drawer) : false) {
                // Emit once the open drawer has been closed
                mainActivity.pendingEmitters.add(singleEmitter);
                DrawerLayout drawerLayout = mainActivity.drawerLayout;
                View startDrawer = drawerLayout.findDrawerWithGravity(8388611);
                if (startDrawer == null) {
                    throw new IllegalArgumentException("No drawer view found with gravity " + DrawerLayout.gravityToString(8388611));
                }
                drawerLayout.closeDrawer(startDrawer, true);
                return;
            }
        }
        singleEmitter.onSuccess(Boolean.TRUE);
    }
}
