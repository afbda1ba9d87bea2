/*
 * Static helper that hands the foreground activity to a callback on the main thread, either at
 * once or when the next activity resumes.
 */
package com.calvenia.uikit.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;

public final class ActivityUtil {

    /**
     * Receives the foreground activity.
     */
    public interface ActivityCallback {
        void onActivity(Activity activity);
    }

    private ActivityUtil() {
    }

    /**
     * Calls back on the main thread with the top activity; when there is none yet, waits for the
     * next activity to resume.
     */
    public static void runWithActivity(final ActivityCallback callback) {
        // Off the main thread the call is posted to the main looper and retried there, so the
        // checks below always run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> runWithActivity(callback));
            return;
        }
        Activity top = ActivityUtils.getTopActivity();
        // A finishing top activity is skipped because it is about to go away.
        if (top != null && !top.isFinishing()) {
            callback.onActivity(top);
            return;
        }
        final Application app = Utils.getApp();
        // The listener fires on the next resume of any activity, not of one chosen activity.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Unregistering before the callback makes it run once, even if the callback starts
                // another activity.
                app.unregisterActivityLifecycleCallbacks(this);
                callback.onActivity(activity);
            }

            // The other lifecycle methods are required by the interface and do nothing.
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }
}
