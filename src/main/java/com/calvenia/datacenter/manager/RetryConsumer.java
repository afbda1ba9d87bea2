package com.calvenia.datacenter.manager;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;

import io.reactivex.functions.Consumer;

public final class RetryConsumer implements Consumer {
    public final String url;
    public final int mode;
    public final BaseDownloadManager manager;
    public final int retryTime;

    public RetryConsumer(BaseDownloadManager baseDownloadManager, int i, String str, int i2) {
        this.mode = i2;
        this.manager = baseDownloadManager;
        this.retryTime = i;
        this.url = str;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                CentralHub.getService(ILogger.class).info(this.manager.tag, "Load success.Retry time: " + this.retryTime + " | url: " + this.url);
                this.manager.onLoadResult(this.url);
                this.manager.setCurrentUrl(str);
                return;
            default:
                Throwable th = (Throwable) obj;
                BaseDownloadManager baseDownloadManager = this.manager;
                CentralHub.getService(ILogger.class).error(baseDownloadManager.tag, "Load failed.Retry time: " + this.retryTime + " | url: " + this.url, th);
                int i = this.retryTime;
                if (i < 2) {
                    int nextRetry = i + 1;
                    baseDownloadManager.startLoad(nextRetry, this.url);
                    return;
                }
                return;
        }
    }
}
