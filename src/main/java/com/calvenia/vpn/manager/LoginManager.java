/*
 * Opens the login screen in one place and passes its outcome to every caller waiting on it. Each
 * login() subscription adds its emitter to pendingEmitters and removes it on disposal. The first
 * subscriber while no login is in progress opens LoginActivity; later ones only join the list.
 * prepareLogin sets inProgress without adding an emitter. Nothing here sets inProgress back to
 * false.
 */
package com.calvenia.vpn.manager;

import android.content.Intent;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.login.LoginActivity;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the login screen and hands its outcome to every caller waiting for it. LoginActivity
 * resolves pendingEmitters: 1 or 0 on success, ApiException -1 when the user cancels.
 */
public class LoginManager {
    public static LoginManager instance;

    /**
     * True while a login screen is open (or about to be opened).
     */
    public boolean inProgress = false;
    public final List<SingleEmitter<Integer>> pendingEmitters = new ArrayList<>();

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Waits for the login screen, opening it unless one is already open. A caller that goes away
     * stops waiting; the screen stays open.
     */
    public final Single<Integer> login() {
        return Single.create(emitter -> {
            // The emitter is added before the screen is opened, so it is already in the list when
            // a result arrives.
            pendingEmitters.add(emitter);
            // The cancellable runs when the subscriber disposes and also once the emitter is
            // resolved, and either way it takes the emitter out of the list.
            emitter.setCancellable(() -> pendingEmitters.remove(emitter));
            if (!inProgress) {
                // The flag is set before the screen starts, so a second subscriber in the same
                // pass joins the list instead of opening a second screen.
                inProgress = true;
                Intent intent = new Intent(Utils.getApp(), LoginActivity.class);
                RouterImpl.getInstance().startActivity(ActivityUtils.getTopActivity(), intent, null);
            }
        });
    }

    /**
     * Claims the login screen for a caller that opens it itself: fails while one is already open,
     * otherwise marks a login in progress, so login() then waits for that screen.
     */
    public final Single<Object> prepareLogin() {
        return Single.create(emitter -> {
            if (inProgress) {
                // In this case no emitter is added and inProgress is left as it was.
                emitter.onError(new IllegalStateException("Login already in progress"));
                return;
            }
            inProgress = true;
            emitter.onSuccess(Boolean.TRUE);
        });
    }
}
