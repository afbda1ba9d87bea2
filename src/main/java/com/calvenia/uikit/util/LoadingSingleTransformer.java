/*
 * Wraps a Single so that a non-cancelable progress dialog covers the top activity from
 * subscription until the Single ends by success, error or disposal. apply hooks showLoading into
 * doOnSubscribe and hideLoading into doFinally. Both go through runOnMain, so the dialog is only
 * touched on the main thread. The dialog field is the state the two share: showLoading does
 * nothing while it is set, and hideLoading clears it so a later subscription can show the dialog
 * again.
 */
package com.calvenia.uikit.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDialog;

import com.blankj.utilcode.util.ActivityUtils;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;

/**
 * Shows a loading indicator over the top activity while the Single is subscribed.
 */
public class LoadingSingleTransformer<T> implements SingleTransformer<T, T> {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public AppCompatDialog dialog;

    public LoadingSingleTransformer() {
    }

    @Override
    public Single<T> apply(Single<T> upstream) {
        return upstream
                .doOnSubscribe(disposable -> runOnMain(this::showLoading))
                .doFinally(() -> runOnMain(this::hideLoading));
    }

    public void runOnMain(Runnable runnable) {
        // On the main thread the step runs at once. From any other thread it is posted, so it runs
        // on a later main-loop pass.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public void showLoading() {
        Activity activity = ActivityUtils.getTopActivity();
        // When there is no top activity or it is finishing, nothing is shown and dialog stays
        // null, so the matching hideLoading does nothing.
        if (activity == null || activity.isFinishing() || dialog != null) {
            return;
        }
        dialog = new AppCompatDialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        // The window's background is set transparent so that only the spinner shows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    public void hideLoading() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // dialog is cleared even when the dialog was already dismissed, so the next
            // showLoading is not blocked.
            dialog = null;
        }
    }
}
