/*
 * Offers the two proxy modes as radio buttons. initView checks the one matching currentMode and
 * routes both mode buttons and cancel through onThrottleClick. A tap on a mode calls select, which
 * updates the checks, tells the listener only when the mode differs from the one the dialog opened
 * with, and dismisses either way.
 */
package com.calvenia.vpn.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.calvenia.uikit.dialog.BaseDialog;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.jsclient.glimmer.R;

import java.util.Objects;

/**
 * Picks the proxy mode: rule or global. The current mode is checked; choosing the other one hands it
 * to listener.onModeSelected and closes the dialog. Choosing the current one just closes it.
 */
public class ProxyModeDialog extends BaseDialog implements ThrottleClickListener {

    /**
     * These exact strings are what select passes on to the listener.
     */
    public static final String MODE_RULE = "rule";
    public static final String MODE_GLOBAL = "global";

    public interface Listener {
        /**
         * mode is {@link #MODE_RULE} or {@link #MODE_GLOBAL}.
         */
        default void onModeSelected(String mode) {
        }
    }

    /**
     * Mode in use when the dialog opens; anything but "global" counts as rule mode.
     */
    public final String currentMode;
    public Listener listener;

    public RadioButton ruleButton;
    public RadioButton globalButton;

    public ProxyModeDialog(Activity activity, String currentMode) {
        super(activity);
        this.currentMode = currentMode;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_proxy_mode;
    }

    @Override
    public final void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ruleButton = findViewById(R.id.rb_rule);
        globalButton = findViewById(R.id.rb_global);
        final Button cancelButton = findViewById(R.id.btn_cancel);

        // A null or unknown currentMode makes this false, so the rule button starts checked.
        final boolean global = Objects.equals(currentMode, MODE_GLOBAL);
        ruleButton.setChecked(!global);
        globalButton.setChecked(global);

        ruleButton.setOnClickListener(this);
        globalButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public final void onThrottleClick(View view) {
        final int id = view.getId();
        if (id == R.id.rb_rule) {
            select(MODE_RULE);
        } else if (id == R.id.rb_global) {
            select(MODE_GLOBAL);
        } else if (id == R.id.btn_cancel) {
            dismiss();
        }
    }

    public final void select(String mode) {
        final boolean global = MODE_GLOBAL.equals(mode);
        // Both checks are set by hand before dismissing, so the tapped button shows as the only
        // checked one.
        ruleButton.setChecked(!global);
        globalButton.setChecked(global);
        // This is true when the tapped mode equals the opening mode. Example: with currentMode
        // "rule", tapping global makes global true and the left side false, so current is false
        // and the listener gets "global".
        final boolean current = Objects.equals(currentMode, MODE_GLOBAL) == global;
        if (!current && listener != null) {
            listener.onModeSelected(mode);
        }
        dismiss();
    }
}
