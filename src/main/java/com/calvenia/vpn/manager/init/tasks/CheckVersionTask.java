/*
 * Fetches version data and hands it to an upgrade dialog or a retry dialog. The data comes from a
 * URL put in params under check_version_url, or else from the server config endpoints, starting at
 * the one that last succeeded. The result is mapped, errors are swapped for a fallback value,
 * mapped again, and finally flat-mapped through a VersionCallback bound to this task. androidBean
 * and pendingError hold what should be on screen, so attach can show the upgrade or error dialog
 * again after the splash screen changes, and detach closes both.
 */
package com.calvenia.vpn.manager.init.tasks;

import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.calvenia.centralhub.services.config.beans.AndroidBean;
import com.calvenia.common.services.MultiCallback;
import com.calvenia.datacenter.http.modules.Api;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.proxy.ServerConfigProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.vpn.manager.UpgradeDialogManager;
import com.calvenia.vpn.manager.init.InitStepCallback;
import com.calvenia.vpn.ui.SplashActivity;
import com.calvenia.vpn.ui.common.CommonWhiteDialog;
import com.calvenia.vpn.ui.dialog.AppUpgradeDialog;
import com.jsclient.glimmer.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.operators.single.SingleDoOnError;
import io.reactivex.internal.operators.single.SingleFlatMap;
import io.reactivex.internal.operators.single.SingleMap;
import io.reactivex.internal.operators.single.SingleOnErrorReturn;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 版本检查任务
 */
public class CheckVersionTask extends Task {
    public final InitStepCallback retryCallback;
    public boolean pendingError = false;
    public SingleEmitter emitter;
    public CommonWhiteDialog dialog;
    /**
     * When non-null, attach shows the upgrade dialog for it.
     */
    public AndroidBean androidBean;
    public int retryCount = 0;

    public CheckVersionTask(InitStepCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public final void attach(SplashActivity activity) {
        this.activity = activity;
        // The error dialog takes precedence: with pendingError set, no upgrade dialog is shown
        // even if androidBean is also set.
        if (pendingError) {
            showErrorDialog(activity);
            return;
        }
        AndroidBean args = androidBean;
        if (args != null) {
            if (UpgradeDialogManager.instance == null) {
                UpgradeDialogManager.instance = new UpgradeDialogManager();
            }
            UpgradeDialogManager.instance.showUpgradeDialog(activity, args, new VersionCallback(this));
        }
    }

    @Override
    public final void detach(ComponentActivity activity) {
        this.activity = null;

        AppCompatDialog errorDialog = dialog;
        if (errorDialog != null) {
            dialog = null;
            errorDialog.dismiss();
        }
        if (UpgradeDialogManager.instance == null) {
            UpgradeDialogManager.instance = new UpgradeDialogManager();
        }
        // Upgrade dialogs are kept per activity, so only the one on this screen is dismissed and
        // removed.
        WeakHashMap upgradeDialogs = UpgradeDialogManager.instance.dialogs;
        AppUpgradeDialog upgradeDialog = (AppUpgradeDialog) upgradeDialogs.get(activity);
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
            upgradeDialogs.remove(activity);
        }
    }

    @Override
    public final Single execute(HashMap params) {
        Object obj = params.get("check_version_url");
        // A value that is missing or not a String counts as absent.
        String url = obj instanceof String ? (String) obj : null;
        Single single;
        CommonRepository.getInstance().getClass();
        AtomicInteger requestSequence = Api.requestSequence;
        if (url != null) {
            // The given URL is fetched as a one-item list with 0 for both index arguments.
            single = Api.fetchUrlAt(0, 0, Collections.singletonList(url));
        } else {
            CommonRepository.getInstance().getClass();
            List endpoints = ServerConfigProxy.getInstance().serverConfig.getData().getEndpoints2();
            String lastUsedEndpoint = AppProxy.getInstance().appInfo.getLastSuccessServerConfigUrl();

            int index = 0;
            // Starts at the endpoint that last worked. With endpoints [a, b, c] and b saved, index
            // is 1; an empty or unmatched saved URL leaves it at 0.
            if (!TextUtils.isEmpty(lastUsedEndpoint)) {
                int endpointCount = endpoints.size();
                for (int i = 0; i < endpointCount; i++) {
                    String endpoint = (String) endpoints.get(i);
                    if (lastUsedEndpoint.equals(endpoint)) {
                        index = i;
                        break;
                    }
                }
            }
            single = Api.fetchUrlAt(index, index, endpoints);
        }

        Single single2 = single.observeOn(AndroidSchedulers.mainThread());
        Single single3 = new SingleMap<>(single2, new MultiCallback(16)).observeOn(AndroidSchedulers.mainThread());

        // onErrorReturn swaps a failed fetch or first map for the value from MultiCallback(14), so
        // the second map runs even after a failure.
        SingleOnErrorReturn errorReturn = new SingleOnErrorReturn<>(single3, new MultiCallback(14), null);
        Single single4 = new SingleMap<>(errorReturn, new MultiCallback(15)).observeOn(AndroidSchedulers.mainThread());

        // This doOnError only sees errors raised after onErrorReturn, by its fallback function or
        // by the second map.
        SingleDoOnError doOnError = new SingleDoOnError<>(single4, new VersionCallback(this));

        // A second VersionCallback flat-maps the final value into the Single that InitManager
        // subscribes to.
        return new SingleFlatMap<>(doOnError, new VersionCallback(this));
    }

    /**
     * 显示错误提示对话框
     */
    public final void showErrorDialog(ComponentActivity activity) {
        CommonWhiteDialog dialog = new CommonWhiteDialog(activity);
        dialog.setContent(activity.getString(R.string.app_splash_edition_error));
        dialog.setConfirmText(activity.getString(R.string.app_common_retry));
        dialog.setCancelable(false);
        // From retryCount 2 on, a service button is offered; before that, only retry.
        if (retryCount > 1) {
            dialog.setCancelText(activity.getString(R.string.app_common_service));
        } else {
            dialog.hideCancelButton();
        }
        dialog.listener = new VersionRetryListener(this);
        dialog.show();
        dialog.setOnDismissListener(new ErrorDialogDismissListener(this, 0));
        this.dialog = dialog;
    }
}
