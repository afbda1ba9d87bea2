/*
 * Takes a row tap from a BaseQuickAdapter list and forwards it to the dialog held in owner, chosen
 * by kind.
 */
package com.calvenia.vpn.ui.dialog;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

/**
 * Row taps of the app's list dialogs; kind selects the dialog.
 */
public final class DialogItemClickListener implements OnItemClickListener {

    public final Object owner;
    public final int kind;

    public DialogItemClickListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        // Kind 0 and every other value fall into the same branch, so owner must be an
        // AccessControlModeDialog and the adapter's items must be ItemBean.
        switch (kind) {
            // AccessControlModeDialog: hands the tapped mode to the listener, then closes.
            case 0:
            default: {
                AccessControlModeDialog dialog = (AccessControlModeDialog) owner;
                AccessControlModeDialog.ItemBean item = (AccessControlModeDialog.ItemBean) adapter.getItem(position);
                // With no listener set, the tap only closes the dialog.
                if (dialog.listener != null) {
                    dialog.listener.onModeSelected(item.mode);
                }
                dialog.dismiss();
                return;
            }
        }
    }
}
