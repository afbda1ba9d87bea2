/*
 * Serves three roles for one CheckVersionTask. As a Function it maps the version result: no new
 * version passes, while a newer AndroidBean is stored on the task and the step parks its emitter
 * while the upgrade dialog shows. As the dialog listener, cancel releases that emitter and confirm
 * only opens the website. As an error consumer it counts the failure and raises the retry dialog.
 * The task's androidBean and emitter are the state these paths share.
 */
package com.calvenia.vpn.manager.init.tasks;

import com.calvenia.centralhub.services.config.beans.AndroidBean;
import com.calvenia.core.Optional;
import com.calvenia.datacenter.proxy.ServerConfigProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.vpn.manager.UpgradeDialogManager;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.dialog.AppUpgradeDialog;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.WeakHashMap;

/**
 * Version check callbacks of one CheckVersionTask: the error handler (retry dialog), the mapper
 * that holds init while a newer version is offered, and the listener of the upgrade dialog.
 */
public final class VersionCallback implements Consumer<Throwable>, Function,
        AppUpgradeDialog.AppUpgradeDialogListener {
    public final CheckVersionTask task;

    public VersionCallback(CheckVersionTask task) {
        this.task = task;
    }

    /**
     * The version check failed: counts the attempt and shows the retry dialog, or keeps it pending
     * until a splash screen attaches.
     */
    @Override
    public final void accept(Throwable throwable) {
        // The counter grows on every failure; pendingError stays set until VersionRetryListener
        // clears it.
        CheckVersionTask task = this.task;
        task.retryCount++;
        task.pendingError = true;
        if (task.activity != null) {
            task.showErrorDialog(task.activity);
        }
    }

    /**
     * No newer version passes at once. A newer one is kept as the pending upgrade and the step
     * waits for the upgrade dialog; a forced upgrade never lets it finish.
     */
    @Override
    public final SingleSource apply(Object value) {
        // Expects an Optional; an empty one means no newer version.
        Optional optional = (Optional) value;
        if (optional.get() == null) {
            return Single.just(Optional.EMPTY);
        }
        final CheckVersionTask task = this.task;
        // Stored before the Single is subscribed, so onCancel can read the must flag.
        task.androidBean = (AndroidBean) optional.get();
        return Single.create(emitter -> {
            // Stored on subscription; onCancel later takes it to finish the step.
            task.emitter = emitter;
            if (task.activity != null) {
                // The manager is created on first use, here and in onCancel.
                if (UpgradeDialogManager.instance == null) {
                    UpgradeDialogManager.instance = new UpgradeDialogManager();
                }
                // A new VersionCallback for the same task listens to the dialog, so its onCancel
                // and onConfirm act on this task's state. With no splash screen attached nothing
                // is shown here, and the emitter waits.
                UpgradeDialogManager.instance.showUpgradeDialog(task.activity, task.androidBean, new VersionCallback(task));
            }
        });
    }

    /**
     * Skips an optional upgrade: the dialog closes and init goes on. The dialog offers no cancel
     * for a forced upgrade.
     */
    @Override
    public final void onCancel() {
        CheckVersionTask task = this.task;
        AndroidBean bean = task.androidBean;
        // A forced upgrade returns without closing the dialog or releasing the emitter.
        if (bean != null && bean.getMust()) {
            return;
        }
        if (UpgradeDialogManager.instance == null) {
            UpgradeDialogManager.instance = new UpgradeDialogManager();
        }
        // The dialog is looked up by the current splash screen. When none is attached nothing is
        // dismissed, but the step is still released.
        WeakHashMap dialogs = UpgradeDialogManager.instance.dialogs;
        if (task.activity != null) {
            AppUpgradeDialog dialog = (AppUpgradeDialog) dialogs.remove(task.activity);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        task.androidBean = null;
        SingleEmitter emitter = task.emitter;
        // Cleared before onSuccess, so a second cancel cannot emit twice.
        task.emitter = null;
        if (emitter != null) {
            emitter.onSuccess(Optional.EMPTY);
        }
    }

    /**
     * Upgrade: opens the official website, where the new version is downloaded. The dialog stays
     * open, so init does not go on past a pending upgrade.
     */
    @Override
    public final void onConfirm(AppUpgradeDialog dialog) {
        CommonRepository.getInstance().getClass();
        ServerConfigProxy proxy = ServerConfigProxy.getInstance();
        // Both the config and its data must be loaded and the website non-empty; otherwise the tap
        // does nothing.
        if (proxy.serverConfig != null && proxy.serverConfig.getData() != null) {
            String website = proxy.serverConfig.getData().getOfficialWebsite();
            if (website != null && !website.isEmpty()) {
                RouterImpl.getInstance().openBrowser(website);
            }
        }
    }
}
