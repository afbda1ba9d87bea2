/*
 * Init step that shows the usage statement at most once a day and holds init until it is
 * confirmed. As in PrivacyTask, execute parks its emitter, and the dialog is shown now or on the
 * next attach. detach drops the dialog but keeps the emitter, and confirming stores the time and
 * releases the step. The cancel button is hidden and the dialog is set not cancelable, so
 * confirming is the only way past it.
 */
package com.calvenia.vpn.manager.init.tasks;

import androidx.activity.ComponentActivity;

import com.calvenia.core.Optional;
import com.calvenia.core.utils.TimeUtil;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.vpn.ui.SplashActivity;
import com.calvenia.vpn.ui.common.CommonWhiteDialog;
import com.jsclient.glimmer.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.HashMap;

/**
 * 使用声明任务
 */
public class StatementTask extends Task {
    /**
     * Waiting for the user to confirm the statement.
     */
    public SingleEmitter emitter;
    public CommonWhiteDialog dialog;

    @Override
    public final void attach(SplashActivity activity) {
        this.activity = activity;
        // Shows the dialog only while the confirmation is still awaited.
        if (emitter != null) {
            showStatementDialog(activity);
        }
    }

    @Override
    public final void detach(ComponentActivity activity) {
        this.activity = null;
        // Dropped with the screen; the emitter stays, so the next attach shows the dialog again.
        CommonWhiteDialog statementDialog = dialog;
        if (statementDialog != null) {
            dialog = null;
            statementDialog.dismiss();
        }
    }

    /**
     * The statement is shown once a day: passes at once when it was confirmed earlier the same
     * day, otherwise waits for the user to confirm it.
     */
    @Override
    public final Single execute(HashMap params) {
        CommonRepository.getInstance().getClass();
        long lastShowTime = AppProxy.getInstance().appInfo.getLastShowStatementTime();
        // 0 means never confirmed. Example: a statement confirmed today at 09:00 passes on a start
        // at 18:00, while one confirmed yesterday shows the dialog; the day test is
        // TimeUtil.isSameDay against the current time.
        if (lastShowTime != 0 && TimeUtil.isSameDay(System.currentTimeMillis(), lastShowTime)) {
            return Single.just(Optional.EMPTY);
        }
        return Single.create(emitter -> {
            // Stored on subscription, so the dialog waits for the init chain to subscribe.
            this.emitter = emitter;
            if (activity != null) {
                showStatementDialog(activity);
            }
        });
    }

    /**
     * 显示使用声明对话框
     */
    public final void showStatementDialog(ComponentActivity activity) {
        // Prevents a second dialog when execute and attach both show one.
        if (dialog != null) {
            return;
        }
        CommonWhiteDialog statementDialog = new CommonWhiteDialog(activity);
        statementDialog.setTitleText(activity.getString(R.string.app_statement_dialog_title));
        statementDialog.setContent(activity.getString(R.string.app_statement_dialog_content));
        statementDialog.setConfirmText(activity.getString(R.string.app_statement_dialog_confirm));
        statementDialog.hideCancelButton();
        statementDialog.setCancelable(false);
        statementDialog.listener = new CommonWhiteDialog.CommonWhiteDialogListener() {
            @Override
            public void onConfirm(CommonWhiteDialog d) {
                dialog = null;
                d.dismiss();
                AppProxy proxy = AppProxy.getInstance();
                // The confirm time is stored and saved; this is the value the day test in execute
                // reads on the next start.
                proxy.appInfo.setLastShowStatementTime(System.currentTimeMillis());
                proxy.save();
                SingleEmitter pending = emitter;
                // Cleared before onSuccess, so a second confirm emits nothing.
                emitter = null;
                if (pending != null) {
                    pending.onSuccess(Optional.EMPTY);
                }
            }

            // Left empty because the cancel button is hidden, so there is nothing to handle.
            @Override
            public void onCancel(CommonWhiteDialog d) {
            }
        };
        statementDialog.show();
        dialog = statementDialog;
    }
}
