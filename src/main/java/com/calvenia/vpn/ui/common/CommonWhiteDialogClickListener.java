/*
 * Routes a throttled tap on one of CommonWhiteDialog's buttons to its listener: kind 0 calls
 * onCancel, and any other kind calls onConfirm, each passing the dialog itself. With no listener
 * set the tap does nothing, and the dialog is never dismissed here.
 */
package com.calvenia.vpn.ui.common;

import android.view.View;

import com.calvenia.uikit.util.ThrottleClickListener;

public final class CommonWhiteDialogClickListener implements ThrottleClickListener {

    public final int kind;
    public final CommonWhiteDialog dialog;

    public CommonWhiteDialogClickListener(CommonWhiteDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public final void onThrottleClick(View view) {
        switch (this.kind) {
            case 0: {
                if (dialog.listener != null) {
                    dialog.listener.onCancel(dialog);
                }
                return;
            }
            default: {
                if (dialog.listener != null) {
                    dialog.listener.onConfirm(dialog);
                }
                return;
            }
        }
    }
}
