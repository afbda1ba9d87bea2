/*
 * Handles the outcome of one load attempt for a BaseDownloadManager: in mode 0 it records the
 * loaded path, and otherwise it logs the failure and starts another attempt with a higher retry
 * count.
 */
package com.calvenia.datacenter.manager;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;

import io.reactivex.functions.Consumer;

public final class RetryConsumer implements Consumer {
    public final String url;
    public final int mode;
    public final BaseDownloadManager manager;
    public final int retryTime;

    public RetryConsumer(BaseDownloadManager manager, int retryTime, String url, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.retryTime = retryTime;
        this.url = url;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                String path = (String) obj;
                CentralHub.getService(ILogger.class).info(this.manager.tag, "Load success.Retry time: " + this.retryTime + " | url: " + this.url);
                this.manager.onLoadResult(this.url);
                this.manager.setCurrentPath(path);
                return;
            default:
                Throwable error = (Throwable) obj;
                CentralHub.getService(ILogger.class).error(this.manager.tag, "Load failed.Retry time: " + this.retryTime + " | url: " + this.url, error);
                // Retries continue while the count is below 2: attempt 0 fails and starts 1, 1
                // starts 2, and a failure at 2 stops, giving three attempts when loading starts at
                // 0.
                if (this.retryTime < 2) {
                    this.manager.startLoad(this.retryTime + 1, this.url);
                    return;
                }
                return;
        }
    }
}
