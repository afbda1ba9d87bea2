/*
 * Init step that holds init until the privacy policy is agreed. execute either passes at once or
 * parks its emitter, and the consent dialog is shown now when a splash screen is attached, or by
 * attach later. detach drops the dialog but keeps the emitter, so the next attach shows it again.
 * Confirming stores the agreement and releases the emitter.
 */
package com.calvenia.vpn.manager.init.tasks;

import androidx.activity.ComponentActivity;

import com.calvenia.core.Optional;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.vpn.ui.SplashActivity;
import com.calvenia.vpn.ui.common.CommonWhiteDialog;
import com.jsclient.glimmer.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.HashMap;

/**
 * 隐私协议同意任务
 */
public class PrivacyTask extends Task {
    /**
     * Waiting for consent; set while the consent dialog is due.
     */
    public SingleEmitter emitter;
    public CommonWhiteDialog dialog;

    @Override
    public final void attach(SplashActivity activity) {
        this.activity = activity;
        // Shows the dialog only while consent is still awaited; after confirm the emitter is null
        // and attach just stores the screen.
        if (emitter != null) {
            showConsentDialog(activity);
        }
    }

    @Override
    public final void detach(ComponentActivity activity) {
        this.activity = null;
        // The field is cleared before dismiss, so the dialog is no longer referenced once the
        // screen is gone; the emitter stays set for the next attach.
        CommonWhiteDialog consentDialog = dialog;
        if (consentDialog != null) {
            dialog = null;
            consentDialog.dismiss();
        }
    }

    /**
     * Passes at once when the privacy policy was agreed before; otherwise waits for the consent
     * dialog. Declining closes the splash screen and keeps init waiting at this step.
     */
    @Override
    public final Single execute(HashMap params) {
        CommonRepository.getInstance().getClass();
        // Once agreePrivacy has stored the agreement, later starts pass here without a dialog.
        if (AppProxy.getInstance().appInfo.isPrivacyAgreed()) {
            return Single.just(Optional.EMPTY);
        }
        return Single.create(emitter -> {
            // Stored on subscription, not when execute is called, so the dialog appears only once
            // the init chain subscribes.
            this.emitter = emitter;
            if (activity != null) {
                showConsentDialog(activity);
            }
        });
    }

    /**
     * 显示隐私协议对话框
     */
    public final void showConsentDialog(ComponentActivity activity) {
        // Prevents a second dialog when execute and attach both try to show one.
        if (dialog != null) {
            return;
        }
        CommonWhiteDialog consentDialog = new CommonWhiteDialog(activity);
        consentDialog.setTitleText(activity.getString(R.string.app_privacy_dialog_title));
        consentDialog.setContent(activity.getString(R.string.app_privacy_dialog_content));
        consentDialog.setConfirmText(activity.getString(R.string.app_privacy_dialog_agree));
        consentDialog.setCancelText(activity.getString(R.string.app_privacy_dialog_disagree));
        consentDialog.setCancelable(false);
        consentDialog.listener = new CommonWhiteDialog.CommonWhiteDialogListener() {
            @Override
            public void onConfirm(CommonWhiteDialog d) {
                // Clearing the field first lets a later attach create a fresh dialog and keeps
                // detach from dismissing this one again.
                dialog = null;
                d.dismiss();
                CommonRepository.getInstance().agreePrivacy();
                SingleEmitter pending = emitter;
                // Cleared before onSuccess, so a second confirm cannot emit twice.
                emitter = null;
                if (pending != null) {
                    pending.onSuccess(Optional.EMPTY);
                }
            }

            @Override
            public void onCancel(CommonWhiteDialog d) {
                dialog = null;
                d.dismiss();
                // Finishes the screen the dialog was created for (the method parameter, not the
                // activity field). The emitter is left in place, so init stays at this step.
                activity.finish();
            }
        };
        consentDialog.show();
        // Stored after show; the guard at the top of this method relies on it.
        dialog = consentDialog;
    }
}
