/*
 * Gate for actions that need a logged-in user. checkLogin reads VerifyRepository's initialized
 * flag. If it is set, the callback runs at once. If not, checkLogin waits on LoginManager.login()
 * on the main thread, disposed with the caller's scope, and runs the callback only if the flag is
 * set when the result arrives.
 */
package com.calvenia.vpn.manager;

import androidx.core.util.Consumer;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Runs an action that needs a logged-in user, logging in first when needed.
 */
public class CheckLoginManager {
    public static CheckLoginManager instance;

    public static CheckLoginManager getInstance() {
        if (instance == null) {
            instance = new CheckLoginManager();
        }
        return instance;
    }

    /**
     * Logged in: runs onLoggedIn at once. Otherwise opens the login screen, bound to scope, and
     * runs onLoggedIn once the user is logged in. onLoggedIn may be null. A cancelled login is
     * silent; other errors are toasted.
     */
    public static void checkLogin(ScopeProvider scope, Consumer onLoggedIn) {
        if (VerifyRepository.getInstance().initialized) {
            if (onLoggedIn != null) {
                // This path passes Boolean.TRUE while the login path passes the Integer result, so
                // callbacks should not depend on the value's type.
                onLoggedIn.accept(Boolean.TRUE);
            }
            return;
        }
        LoginManager.getInstance().login()
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.<Integer>autoDisposable(scope))
                .subscribe(result -> {
                    // A success result alone is not enough: initialized is checked again, and the
                    // callback is skipped if it is still unset.
                    if (onLoggedIn != null && VerifyRepository.getInstance().initialized) {
                        onLoggedIn.accept(result);
                    }
                }, throwable -> {
                    // Only an ApiException carrying the cancel code is swallowed. Every other code
                    // and every other throwable reaches the toast.
                    if (throwable instanceof ApiException && ((ApiException) throwable).code == ApiException.CODE_CANCELED) {
                        return;
                    }
                    CentralHub.getService(IToast.class).showError(throwable);
                });
    }
}
