/*
 * Lazily created singleton that routes toast requests to the main thread and keeps the last toast
 * in current, so it can be cancelled before the next one is shown.
 */
package com.calvenia.uikit.manager;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;

/**
 * Shows toasts from any thread; a new toast replaces the one still on screen.
 */
public class ToastManager {

    public static ToastManager instance;

    public static synchronized ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }
        return instance;
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public Toast current;

    /**
     * Short duration.
     */
    public void show(String text) {
        post(text, Toast.LENGTH_SHORT);
    }

    public void showLong(String text) {
        post(text, Toast.LENGTH_LONG);
    }

    public void post(final String text, final int duration) {
        // On the main thread the toast is shown directly; other threads post to handler, which
        // runs showNow on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(text, duration);
        } else {
            handler.post(() -> showNow(text, duration));
        }
    }

    public void showNow(String text, int duration) {
        // Cancelling the previous toast first stops toasts from queuing up behind one another.
        if (current != null) {
            current.cancel();
        }
        current = Toast.makeText(Utils.getApp(), text, duration);
        current.show();
    }
}
