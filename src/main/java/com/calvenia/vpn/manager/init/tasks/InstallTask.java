/*
 * Runs the install helper's install step and offers a retry dialog when it fails. execute observes
 * the install Single on the main thread and shows errors to a CredentialEmitter bound to this
 * task. attach and detach keep the dialog on whichever splash screen is current: detach dismisses
 * it but keeps pendingError, and attach shows it again while pendingError is true.
 */
package com.calvenia.vpn.manager.init.tasks;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IInstallHelper;
import com.calvenia.third.login.compat.CredentialEmitter;
import com.calvenia.vpn.manager.init.InitStepCallback;
import com.calvenia.vpn.ui.SplashActivity;
import com.calvenia.vpn.ui.common.CommonWhiteDialog;
import com.jsclient.glimmer.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.operators.single.SingleDoOnError;

import java.util.HashMap;

/**
 * 设备安装检查任务
 */
public class InstallTask extends Task {
    public final InitStepCallback retryCallback;
    public CommonWhiteDialog dialog;
    /**
     * While true, every newly attached screen gets the error dialog again.
     */
    public boolean pendingError = false;
    public int retryCount = 0;

    public InstallTask(InitStepCallback retryCallback) {
        this.retryCallback = retryCallback;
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
        this.activity = null;
        AppCompatDialog errorDialog = dialog;
        if (errorDialog != null) {
            dialog = null;
            errorDialog.dismiss();
        }
    }

    @Override
    public final Single execute(HashMap params) {
        // doOnError passes errors on after the CredentialEmitter sees them. InitManager ignores
        // them, so the chain stays on this task.
        Single obs = CentralHub.getService(IInstallHelper.class).install().observeOn(AndroidSchedulers.mainThread());
        CredentialEmitter doOnError = new CredentialEmitter(this, 3);
        return new SingleDoOnError<>(obs, doOnError);
    }

    /**
     * 显示错误提示对话框
     */
    public final void showErrorDialog(ComponentActivity activity) {
        CommonWhiteDialog dialog = new CommonWhiteDialog(activity);
        dialog.setContent(activity.getString(R.string.app_splash_install_error));
        dialog.setConfirmText(activity.getString(R.string.app_common_retry));
        // Not cancelable, so back presses and outside taps leave it open until a button is used.
        dialog.setCancelable(false);
        if (retryCount > 1) {
            dialog.setCancelText(activity.getString(R.string.app_common_service));
        } else {
            dialog.hideCancelButton();
        }
        dialog.listener = new InstallRetryListener(this);
        dialog.show();
        dialog.setOnDismissListener(new ErrorDialogDismissListener(this, 1));
        // Kept so detach can dismiss it when the screen goes away.
        this.dialog = dialog;
    }
}
