/*
 * A blocking error notice whose single button is the only way out. The constructor turns off
 * cancelling and initView wires btn_confirm to onThrottleClick. That method closes the dialog and
 * then runs reloadAction.
 */
package com.calvenia.vpn.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calvenia.uikit.dialog.BaseDialog;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.jsclient.glimmer.R;

/**
 * Tells that the configuration failed to load; the button runs reloadAction (e.g. a
 * ConfigErrorAction) and closes the dialog. Not cancelable.
 */
public class ReloadConfigDialog extends BaseDialog implements ThrottleClickListener {

    public Runnable reloadAction;

    public ReloadConfigDialog(Activity activity, Runnable reloadAction) {
        super(activity);
        this.reloadAction = reloadAction;
        // Back presses and outside taps no longer close it, so every exit passes through the
        // reload step.
        setCancelable(false);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_reload_config;
    }

    @Override
    public final void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        final Button confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public final void onThrottleClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            // The dialog is dismissed before the action runs; with a null action the tap only
            // dismisses.
            dismiss();
            if (reloadAction != null) {
                reloadAction.run();
            }
        }
    }
}
