/*
 * Bundles several reactive callbacks in one class, selected by mode. As a Consumer it either
 * applies freshly loaded account info to an AccountManager (mode 0) or records a server-load
 * failure on a ServersManager (any other mode). As a SingleOnSubscribe it either enqueues a
 * download of a url (mode 1) or resolves a list of urls by pinging them (any other mode). As a
 * Function it always fails. Each callback casts target to the type it expects, so mode and target
 * must match the callback the stream invokes.
 */
package com.calvenia.datacenter.manager;

import android.os.CountDownTimer;

import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IDownloader;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.core.Wrapper;
import com.calvenia.core.utils.FileUploadTask;
import com.calvenia.core.utils.I18nUtil;
import com.calvenia.core.utils.UriUtil;
import com.calvenia.datacenter.base.EventDispatcher;
import com.calvenia.datacenter.event.ServersLoadingStateChangedEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.HttpResultFunction;
import com.calvenia.datacenter.http.HttpTimeoutInterceptor;
import com.calvenia.datacenter.http.HttpWrapper;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.Api;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.proxy.AccountInfoProxy;
import com.calvenia.datacenter.proxy.beans.AccountInfoBean;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.datacenter.repository.VPNRepository;
import com.jsclient.glimmer.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.internal.operators.single.SingleMap;
import io.reactivex.internal.operators.single.SingleResumeNext;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ManagerCallback implements Consumer, SingleOnSubscribe, Function {

    // Selects which of the callbacks below this instance serves.
    public final int mode;
    /**
     * Owner or input of the selected callback: an AccountManager, ServersManager,
     * BaseDownloadManager, a url or a list of urls, depending on mode and on which interface
     * method runs.
     */
    public final Object target;

    public ManagerCallback(Object target, int i) {
        this.mode = i;
        this.target = target;
    }

    /**
     * Builds the download variant: mode 1 with the url as target, so subscribe enqueues that url;
     * the manager argument is not stored.
     */
    public ManagerCallback(BaseDownloadManager baseDownloadManager, String str) {
        this.mode = 1;
        this.target = str;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.mode;
        Object owner = this.target;
        switch (i) {
            case 0:
                AccountManager accountManager = (AccountManager) owner;
                InfoBean infoBean = (InfoBean) obj;
                CentralHub.getService(ILogger.class).info("com.calvenia.datacenter.manager.AccountManager", "Load account info success.");
                AccountInfoBean fromInfo = AccountInfoBean.fromInfo(infoBean);
                AccountInfoProxy proxy = AccountInfoProxy.getInstance();
                // The previous account info is read before setAccountInfo replaces it, because the
                // traffic check below compares old against new.
                AccountInfoBean accountInfoBean = proxy.accountInfo;
                AccountInfoProxy currentProxy = AccountInfoProxy.getInstance();
                currentProxy.setAccountInfo(fromInfo);
                // Any running expiry timer is cancelled first so a countdown from the previous
                // info cannot fire after the refresh.
                CountDownTimer countDownTimer = accountManager.expireTimer;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    accountManager.expireTimer = null;
                }
                // Billing types 0 and 2 track an expiry time; type 2 also enters the traffic
                // branch below.
                if (fromInfo.getBilling_type() == 0 || fromInfo.getBilling_type() == 2) {
                    if (fromInfo.isExpireTimeValid() && !fromInfo.isLifelongVip()) {
                        long expire_time_v2 = fromInfo.getExpire_time_v2();
                        CommonRepository repository = CommonRepository.getInstance();
                        // Remaining time is expiry minus the repository's server time: expiry 1000
                        // and server time 400 give 600, passed as both timer arguments.
                        long remaining = expire_time_v2 - repository.getServerTime();
                        CountDownTimer countDownTimer2 = accountManager.expireTimer;
                        if (countDownTimer2 != null) {
                            countDownTimer2.cancel();
                            accountManager.expireTimer = null;
                        }
                        accountManager.expireTimer = new AccountManager.ExpireTimer(accountManager, remaining, remaining);
                        accountManager.expireTimer.start();
                    }
                    // Runs whether or not a timer was started, passing true as the first argument
                    // exactly when the expiry time is not valid.
                    accountManager.updateExpireState(!fromInfo.isExpireTimeValid(), true);
                }
                if (fromInfo.getBilling_type() == 1 || fromInfo.getBilling_type() == 2) {
                    // Traffic was valid before this update and is used up now.
                    if (accountInfoBean != null && accountInfoBean.isTrafficValid() && !fromInfo.isTrafficValid()) {
                        AccountManager.Listener listener = accountManager.listener;
                        if (listener != null) {
                            listener.onTrafficRunOut();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                ServersManager serversManager = (ServersManager) owner;
                Throwable th = (Throwable) obj;
                CentralHub.getService(ILogger.class).error("com.calvenia.datacenter.manager.ServersManager", "Load servers failed.", th);
                // Only a transition into load state 3 posts the change event; repeated failures
                // while already in that state post nothing.
                if (serversManager.loadState != 3) {
                    serversManager.loadState = 3;
                    VPNRepository vPNRepository = serversManager.routeRepo;
                    // Without a route repository the state still changes but no event is posted.
                    if (vPNRepository != null) {
                        EventDispatcher eventDispatcher = vPNRepository;
                        CentralHub.getService(ILogger.class).info("com.calvenia.datacenter.repository.VPNRepository", "onServersLoadingStateChanged: 3");
                        eventDispatcher.getEventBus().post(new ServersLoadingStateChangedEvent(3));
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override
    public final Object apply(Object obj) throws ApiException {
        BaseDownloadManager baseDownloadManager = (BaseDownloadManager) this.target;
        // Always throws, so as a map step it turns any value reaching it into an error whose
        // localized message includes the manager's tag.
        throw new ApiException(I18nUtil.format(Utils.getApp().getString(R.string.datacenter_download_content_invalid), baseDownloadManager.tag), 0, null);
    }

    @Override
    public final void subscribe(SingleEmitter singleEmitter) {
        int i = this.mode;
        Object obj = this.target;
        switch (i) {
            case 1:
                // The DownloadCallback receives the emitter, so the Single's result comes from the
                // downloader's callback rather than from this method.
                CentralHub.getService(IDownloader.class).enqueue((String) obj, UriUtil.getFileName((String) obj), 4, null, new BaseDownloadManager.DownloadCallback(singleEmitter));
                return;
            default:
                List<String> list = (List) obj;
                // A single candidate is returned at once without being pinged.
                if (list.size() == 1) {
                    singleEmitter.onSuccess(list.get(0));
                    return;
                }
                // Pings every url; the per-url handlers report to the emitter.
                CompositeDisposable compositeDisposable = new CompositeDisposable();
                int size = list.size();
                // One counter starting at 0 and the total url count are shared by every url's
                // error handler, so those handlers see all pings together.
                Wrapper wrapper = new Wrapper(0);
                for (String str : list) {
                    AtomicInteger atomicInteger = Api.requestSequence;
                    // The ping path is appended without doubling the slash: base/ and base both
                    // become base/ping.
                    String concat = str.concat(str.endsWith("/") ? "ping" : "/ping");
                    HttpBuilder httpBuilder = new HttpBuilder(concat);
                    httpBuilder.pingMode = true;
                    httpBuilder.prepare();
                    Integer num = httpBuilder.callTimeout;
                    // The call-timeout header is sent only when the builder holds a call timeout
                    // after prepare; otherwise null is passed.
                    Single pingSingle = httpBuilder.createService().get(num == null ? null : HttpTimeoutInterceptor.Timeout.CallTimeout.header(num.intValue()), null, null, null, null, null, null, concat);
                    HttpResultFunction httpPingAdapter = new HttpResultFunction(httpBuilder, 0);
                    // On error the first HttpResultFunction supplies a replacement Single and the
                    // second maps the result; the request runs on io threads and delivers on the
                    // main thread.
                    Single pingRequest = HttpWrapper.wrap(new SingleMap(new SingleResumeNext(pingSingle, httpPingAdapter), new HttpResultFunction(httpBuilder, 1)).subscribeOn(Schedulers.io())).observeOn(AndroidSchedulers.mainThread());
                    FileUploadTask fileUploadTask = new FileUploadTask(singleEmitter, str, compositeDisposable);
                    PingCountHandler pingCountHandler = new PingCountHandler(wrapper, size, singleEmitter, 0);
                    ConsumerSingleObserver consumerSingleObserver = new ConsumerSingleObserver(fileUploadTask, pingCountHandler);
                    pingRequest.subscribe(consumerSingleObserver);
                    // Each observer joins the shared CompositeDisposable, which every url's
                    // success handler also receives.
                    compositeDisposable.add(consumerSingleObserver);
                }
                // Disposing the resulting Single disposes every outstanding ping.
                singleEmitter.setDisposable(compositeDisposable);
                return;
        }
    }
}
