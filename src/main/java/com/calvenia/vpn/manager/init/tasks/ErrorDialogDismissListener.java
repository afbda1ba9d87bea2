/*
 * Clears the stored error dialog of a CheckVersionTask or InstallTask once it is dismissed, so the
 * task no longer holds the closed dialog.
 */
package com.calvenia.vpn.manager.init.tasks;

import android.content.DialogInterface;

/**
 * Dismiss listener of the init error dialogs; forgets the dialog of the owner: kind 0 a
 * CheckVersionTask, kind 1 an InstallTask.
 */
public final class ErrorDialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;

    public ErrorDialogDismissListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The owner is cast by kind, so kind and owner type must agree. Any kind other than 0 is
        // treated as an InstallTask, and a mismatched owner throws ClassCastException.
        switch (kind) {
            case 0:
                ((CheckVersionTask) owner).dialog = null;
                return;
            default:
                ((InstallTask) owner).dialog = null;
                return;
        }
    }
}
