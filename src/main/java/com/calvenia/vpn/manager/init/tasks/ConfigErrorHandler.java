/*
 * Error consumer of the config load; works for CheckConfigTask as VersionCallback.accept does for
 * the version check.
 */
package com.calvenia.vpn.manager.init.tasks;

import io.reactivex.functions.Consumer;

/**
 * Config load error: counts the attempt and shows the retry dialog, or keeps it pending until a
 * splash screen attaches.
 */
public final class ConfigErrorHandler implements Consumer<Throwable> {
    public final CheckConfigTask task;

    public ConfigErrorHandler(CheckConfigTask task) {
        this.task = task;
    }

    @Override
    public final void accept(Throwable throwable) {
        // The counter grows on every failure; pendingError stays set until the retry button clears
        // it in ConfigRetryListener.
        task.retryCount++;
        task.pendingError = true;
        if (task.activity != null) {
            task.showErrorDialog(task.activity);
        }
    }
}
