/*
 * Supplies a Single that emits TRUE once the start drawer of MainActivity is out of the way. If
 * the activity is still alive and the drawer is open, the emitter is queued on the activity and
 * the drawer is closed with animation. In every other case, including a finishing or destroyed
 * activity, it emits at once.
 */
package com.calvenia.vpn.ui.main;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class MainDrawerOpener implements HomeFragment.Listener, SingleOnSubscribe<Boolean> {
    public final MainActivity activity;

    public MainDrawerOpener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void subscribe(SingleEmitter<Boolean> singleEmitter) {
        MainActivity mainActivity = this.activity;
        if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            if (mainActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                // Emit once the open drawer has been closed
                mainActivity.pendingEmitters.add(singleEmitter);
                DrawerLayout drawerLayout = mainActivity.drawerLayout;
                // Throws IllegalArgumentException if there is no start drawer.
                drawerLayout.closeDrawer(GravityCompat.START, true);
                return;
            }
        }
        singleEmitter.onSuccess(Boolean.TRUE);
    }
}
