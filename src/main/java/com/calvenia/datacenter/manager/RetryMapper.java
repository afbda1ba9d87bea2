/*
 * Builds the Single for each stage of a manager's download: mode 0 wraps a download of the url,
 * and any other mode feeds a downloaded path to the manager's loader.
 */
package com.calvenia.datacenter.manager;

import com.calvenia.core.utils.FileUploadTask;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.single.SingleCreate;
import io.reactivex.internal.operators.single.SingleFlatMap;

public final class RetryMapper implements Function {

    public final String url;
    public final int mode;
    public final BaseDownloadManager manager;

    public RetryMapper(BaseDownloadManager manager, String url, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.url = url;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.mode) {
            case 0:
                // The ManagerCallback constructor used here selects its download mode, so
                // subscribing enqueues the url; subscription happens on the main thread.
                return new SingleCreate(new ManagerCallback(this.manager, this.url)).subscribeOn(AndroidSchedulers.mainThread());
            default:
                return new SingleFlatMap(this.manager.createLoader((String) obj).observeOn(AndroidSchedulers.mainThread()), new FileUploadTask(2, this.manager, (String) obj, this.url));
        }
    }
}
