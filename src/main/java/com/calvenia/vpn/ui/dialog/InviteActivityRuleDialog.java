/*
 * Displays a rule text given at construction and closes on its single button, telling an optional
 * listener first.
 */
package com.calvenia.vpn.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvenia.uikit.dialog.BaseDialog;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.jsclient.glimmer.R;

/**
 * Shows the rules of the invite activity; the button tells the listener (which = 0) and closes the
 * dialog.
 */
public class InviteActivityRuleDialog extends BaseDialog implements ThrottleClickListener {

    public interface Listener {
        void onClick(int which);
    }

    /**
     * Set once in the constructor and shown by initView. Any CharSequence, styled text included,
     * goes to setText as is.
     */
    public final CharSequence rule;
    public Listener listener;

    public InviteActivityRuleDialog(Activity activity, CharSequence rule) {
        super(activity);
        this.rule = rule;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_invite_activity_rule;
    }

    @Override
    public final void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        final TextView contentView = findViewById(R.id.tv_content);
        final Button confirmButton = findViewById(R.id.btn_confirm);
        contentView.setText(rule);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public final void onThrottleClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            // 0 is the only which value this dialog sends; with no listener the button just closes
            // the dialog.
            if (listener != null) {
                listener.onClick(0);
            }
            dismiss();
        }
    }
}
