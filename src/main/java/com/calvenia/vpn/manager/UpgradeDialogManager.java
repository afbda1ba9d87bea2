/*
 * Shows the app-upgrade dialog and tracks one dialog per activity in a weak map. Showing again on
 * the same activity replaces the old dialog, and the cancel path can find and dismiss it.
 * onNeedUpgrade is the event bus entry. On the main thread it picks the front activity and shows
 * the dialog there. Its listener dismisses the dialog on cancel and hands confirm to
 * VersionCallback.
 */
package com.calvenia.vpn.manager;

import android.app.Activity;

import androidx.activity.ComponentActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.calvenia.centralhub.services.config.beans.AndroidBean;
import com.calvenia.datacenter.event.NeedUpgradeEvent;
import com.calvenia.vpn.manager.init.tasks.VersionCallback;
import com.calvenia.vpn.ui.dialog.AppUpgradeDialog;

import java.util.WeakHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps the upgrade dialog shown on each activity, so the one of a leaving activity can be
 * dismissed.
 */
public class UpgradeDialogManager {

    /**
     * Filled lazily by the callers.
     */
    public static UpgradeDialogManager instance;

    /**
     * Activity to the upgrade dialog shown on it.
     */
    public final WeakHashMap dialogs = new WeakHashMap<>();

    public UpgradeDialogManager() {
    }

    /**
     * Shows the upgrade dialog for bean on activity, replacing one already shown there. Cancel and
     * confirm go to listener.
     */
    public final void showUpgradeDialog(ComponentActivity activity, AndroidBean bean, AppUpgradeDialog.AppUpgradeDialogListener listener) {
        // The old dialog is removed and dismissed first, so at most one tracked dialog exists per
        // activity and two never stack.
        AppUpgradeDialog old = (AppUpgradeDialog) dialogs.remove(activity);
        if (old != null) {
            old.dismiss();
        }
        AppUpgradeDialog dialog = new AppUpgradeDialog(activity, bean);
        dialog.listener = listener;
        dialog.show();
        // The dialog is stored only after show, keyed by the same activity it was built with.
        dialogs.put(activity, dialog);
    }

    /**
     * The server answered "upgrade needed" during use: the upgrade dialog shows on the screen in
     * front. Upgrade opens the website as at init; cancel (offered only when the upgrade is not
     * forced) closes the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedUpgrade(NeedUpgradeEvent event) {
        Activity top = ActivityUtils.getTopActivity();
        // A null top activity, or one that is not a ComponentActivity, makes the event a no-op.
        if (!(top instanceof ComponentActivity)) {
            return;
        }
        showUpgradeDialog((ComponentActivity) top, event.update, new AppUpgradeDialog.AppUpgradeDialogListener() {
            @Override
            public void onCancel() {
                // The listener uses top, the activity in front when the event arrived. Removing
                // the dialog from the map keeps a later showUpgradeDialog from dismissing it a
                // second time.
                AppUpgradeDialog dialog = (AppUpgradeDialog) dialogs.remove(top);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onConfirm(AppUpgradeDialog dialog) {
                // The init's confirm needs no task: it only opens the website.
                new VersionCallback(null).onConfirm(dialog);
            }
        });
    }
}
