/*
 * Buttons of the version-check error dialog: confirm closes it, clears the pending error and runs
 * the check again through retryCallback; cancel opens customer service and keeps the dialog open.
 */
package com.calvenia.vpn.manager.init.tasks;

import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.common.CommonWhiteDialog;

class VersionRetryListener implements CommonWhiteDialog.CommonWhiteDialogListener {
    public final CheckVersionTask owner;

    public VersionRetryListener(CheckVersionTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onConfirm(CommonWhiteDialog dialog) {
        dialog.dismiss();
        // Cleared before retrying so a later attach does not reopen the dialog.
        owner.pendingError = false;
        // Run last, once the flag is cleared, so a new failure can show the dialog again.
        owner.retryCallback.run();
    }

    @Override
    public final void onCancel(CommonWhiteDialog dialog) {
        // Leaves the dialog open; it is not dismissed here.
        RouterImpl.getInstance().openCustomerService();
    }
}
