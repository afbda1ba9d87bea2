/*
 * Clears the config task's stored error dialog when that dialog goes away, whichever button or
 * call dismissed it.
 */
package com.calvenia.vpn.manager.init.tasks;

import android.content.DialogInterface;

/**
 * Dismiss listener of the config error dialog; kind 0 forgets the dialog.
 */
public final class ConfigErrorDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final CheckConfigTask owner;

    public ConfigErrorDismissListener(CheckConfigTask owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Only a default branch exists, so every kind clears errorDialog.
        switch (kind) {
            default:
                owner.errorDialog = null;
                return;
        }
    }
}
