/*
 * Fires a background request built on the HTTP header Single when the install helper reports an
 * installed device, and always returns an empty Optional at once. The init chain therefore never
 * waits on this step and never fails here. The request flat-maps the headers through a
 * MultiCallback on the main thread and shows any error as a toast.
 */
package com.calvenia.vpn.manager.init.tasks;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IHttpHeader;
import com.calvenia.centralhub.services.IInstallHelper;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.common.services.MultiCallback;
import com.calvenia.core.Optional;
import com.calvenia.datacenter.repository.CommonRepository;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import com.uber.autodispose.SingleSubscribeProxy;

import callbacks.ToastErrorConsumer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.single.SingleFlatMap;

import java.util.HashMap;

/**
 * 激活检查任务
 */
public class CheckActivateTask extends Task {

    @Override
    public final Single execute(HashMap params) {
        if (CentralHub.getService(IInstallHelper.class).isInstalled()) {
            // Called only so the repository singleton exists; the getClass result is discarded.
            CommonRepository.getInstance().getClass();
            Single observed = CentralHub.getService(IHttpHeader.class).createHeaderSingle().observeOn(AndroidSchedulers.mainThread());
            MultiCallback multiCallback = new MultiCallback(12);
            Single flatMapped = new SingleFlatMap<>(observed, multiCallback).observeOn(AndroidSchedulers.mainThread());
            // With UNBOUND scope, AutoDispose never disposes the request, and it keeps running
            // after the chain moves on.
            SingleSubscribeProxy proxy = (SingleSubscribeProxy) AutoDispose.autoDisposable(ScopeProvider.UNBOUND).apply(flatMapped);
            IToast iToast = CentralHub.getService(IToast.class);
            iToast.getClass();
            ToastErrorConsumer toastErrorConsumer = new ToastErrorConsumer(iToast, 13);
            proxy.subscribe(Functions.emptyConsumer(), toastErrorConsumer);
        }
        return Single.just(Optional.EMPTY);
    }
}
