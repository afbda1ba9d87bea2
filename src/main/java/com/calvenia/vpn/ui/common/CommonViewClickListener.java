/*
 * One throttled click handler serves two unrelated targets: kind 0 handles the back arrow of a
 * CommonNavView, and any other kind handles the confirm button of a NoticeDialog.
 */
package com.calvenia.vpn.ui.common;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.calvenia.uikit.util.ThrottleClickListener;

public final class CommonViewClickListener implements ThrottleClickListener {

    public final int kind;
    /**
     * Typed as KeyEvent.Callback because both View and Dialog implement it. The kind decides which
     * concrete type it is cast to, so a target that doesn't match its kind throws
     * ClassCastException.
     */
    public final KeyEvent.Callback target;

    public CommonViewClickListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public final void onThrottleClick(View view) {
        switch (this.kind) {
            case 0: {
                final CommonNavView navView = (CommonNavView) this.target;
                if (navView.listener != null) {
                    navView.listener.onBack();
                } else {
                    final Context currentContext = navView.getContext();
                    if (currentContext instanceof Activity) {
                        ((Activity) currentContext).finish();
                    }
                }
                return;
            }
            default: {
                final NoticeDialog dialog = (NoticeDialog) this.target;
                // The notice is dismissed only when its listener field is non-null.
                if (dialog.listener != null) {
                    dialog.dismiss();
                }
                return;
            }
        }
    }
}
