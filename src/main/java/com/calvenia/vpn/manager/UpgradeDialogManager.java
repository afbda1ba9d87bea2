package com.calvenia.vpn.manager;

import androidx.activity.ComponentActivity;

import com.calvenia.centralhub.services.config.beans.AndroidBean;
import com.calvenia.vpn.ui.dialog.AppUpgradeDialog;

import java.util.WeakHashMap;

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
        AppUpgradeDialog old = (AppUpgradeDialog) dialogs.remove(activity);
        if (old != null) {
            old.dismiss();
        }
        AppUpgradeDialog dialog = new AppUpgradeDialog(activity, bean);
        dialog.listener = listener;
        dialog.show();
        dialogs.put(activity, dialog);
    }
}
