/*
 * Loads the app and test configs after choosing an API server, and offers a retry dialog when
 * loading fails. execute picks the fastest server from Api.apiServers() and then runs loadConfigs.
 * loadConfigs zips the two configs, maps and flat-maps the pair on the main thread and routes any
 * error to a ConfigErrorHandler. InitManager calls attach and detach as the splash screen changes:
 * detach drops the dialog, and attach shows it again while pendingError is set.
 */
package com.calvenia.vpn.manager.init.tasks;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.calvenia.common.services.MultiCallback;
import com.calvenia.datacenter.http.modules.Api;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.manager.ApiServerManager;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.TestConfigProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.uikit.util.ConfigErrorAction;
import com.calvenia.vpn.manager.init.InitStepCallback;
import com.calvenia.vpn.ui.SplashActivity;
import com.calvenia.vpn.ui.common.CommonWhiteDialog;
import com.calvenia.vpn.ui.dialog.ReloadConfigDialog;
import com.jsclient.glimmer.R;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.single.SingleDoOnError;
import io.reactivex.internal.operators.single.SingleFlatMap;
import io.reactivex.internal.operators.single.SingleMap;

import java.util.HashMap;

/**
 * 客户端参数获取任务
 */
public class CheckConfigTask extends Task {
    public final InitStepCallback retryCallback;
    public final ConfigErrorAction errorAction;
    public CommonWhiteDialog errorDialog;
    public ReloadConfigDialog reloadDialog;
    /**
     * While true, attach shows the error dialog on every newly attached screen; detach leaves it
     * set.
     */
    public boolean pendingError = false;
    /**
     * Only compared with 1: from 2 on, the dialog gets a service button instead of hiding the
     * cancel button.
     */
    public int retryCount = 0;

    public CheckConfigTask(InitStepCallback retryCallback, ConfigErrorAction errorAction) {
        this.retryCallback = retryCallback;
        this.errorAction = errorAction;
    }

    @Override
    public final void attach(SplashActivity activity) {
        this.activity = activity;
        if (pendingError) {
            showErrorDialog(activity);
        }
    }

    @Override
    public final void detach(ComponentActivity activity) {
        // The task keeps pendingError and retryCount, so only the dialog itself is lost with the
        // screen.
        this.activity = null;
        AppCompatDialog dialog = errorDialog;
        if (dialog != null) {
            errorDialog = null;
            dialog.dismiss();
        }
    }

    /**
     * The API servers are known from the server config now: the one picked (ApiServerManager)
     * takes the config requests.
     */
    @Override
    public final Single execute(HashMap params) {
        // The config loads start only after a server has been picked; a failed pick skips
        // loadConfigs entirely.
        return ApiServerManager.pickFastestApiServer(Api.apiServers()).flatMap(picked -> loadConfigs());
    }

    public final Single loadConfigs() {
        Single loadAppConfig;
        Single loadTestConfig;

        CommonRepository.getInstance().getClass();
        // A cached app config is refreshed in the background without waiting for it; the chain
        // below still answers from the cache.
        if (ApiConfigProxy.getInstance().config != null) {
            loadAppConfig = CommonRepository.loadAppConfig();
            SingleSubscribeProxy proxy = (SingleSubscribeProxy) AutoDispose.autoDisposable(ScopeProvider.UNBOUND).apply(loadAppConfig);
            proxy.subscribe(Functions.emptyConsumer(), new MultiCallback(17));
        }

        if (TestConfigProxy.getInstance().config != null) {
            loadTestConfig = CommonRepository.loadTestConfig();
            SingleSubscribeProxy proxy = (SingleSubscribeProxy) AutoDispose.autoDisposable(ScopeProvider.UNBOUND).apply(loadTestConfig);
            proxy.subscribe(Functions.emptyConsumer(), new MultiCallback(18));
        }

        Single appConfig;
        ConfigBean appBean = ApiConfigProxy.getInstance().config;
        // With no cached bean, this load is the only one and the zip waits for it. With a cached
        // bean, the zip gets it at once.
        if (appBean == null) {
            appConfig = CommonRepository.loadAppConfig();
        } else {
            appConfig = Single.just(appBean);
        }

        Single testConfig;
        com.calvenia.datacenter.http.modules.base.base.test.beans.ConfigBean testBean = TestConfigProxy.getInstance().config;
        if (testBean == null) {
            testConfig = CommonRepository.loadTestConfig();
        } else {
            testConfig = Single.just(testBean);
        }

        // zip emits only when both configs arrive and fails as soon as either load fails.
        Single array = Single.zip(appConfig, testConfig, new MultiCallback(7));

        Single observed = new SingleMap<>(array, new MultiCallback(8)).observeOn(AndroidSchedulers.mainThread());

        MultiCallback mapper = new MultiCallback(13);
        Single observed2 = new SingleFlatMap<>(observed, mapper).observeOn(AndroidSchedulers.mainThread());

        ConfigErrorHandler errorHandler = new ConfigErrorHandler(this);
        // doOnError only observes: the handler runs and the error still goes on to the subscriber.
        return new SingleDoOnError<>(observed2, errorHandler);
    }

    /**
     * 显示错误提示对话框
     */
    public final void showErrorDialog(ComponentActivity activity) {
        CommonWhiteDialog dialog = new CommonWhiteDialog(activity);
        dialog.setContent(activity.getString(R.string.app_splash_configure_error));
        dialog.setConfirmText(activity.getString(R.string.app_common_retry));
        dialog.setCancelable(false);
        // retryCount 0 or 1 shows retry alone; 2 or more also offers the service option as the
        // cancel button.
        if (retryCount > 1) {
            dialog.setCancelText(activity.getString(R.string.app_common_service));
        } else {
            dialog.hideCancelButton();
        }
        dialog.listener = new ConfigRetryListener(this);
        dialog.show();
        dialog.setOnDismissListener(new ConfigErrorDismissListener(this, 0));
        errorDialog = dialog;
    }
}
