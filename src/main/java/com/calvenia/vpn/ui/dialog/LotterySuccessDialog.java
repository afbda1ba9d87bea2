/*
 * The two strings passed to the constructor fill tv_prize and tv_desc in initView, after
 * BaseDialog has inflated the layout from getLayoutId. The confirm button is wired to the dialog
 * itself, and onThrottleClick closes it; the dialog hands nothing back.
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
 * Shows the prize just won and the lottery activity's description; the button closes it.
 */
public class LotterySuccessDialog extends BaseDialog implements ThrottleClickListener {

    /**
     * Receiver of this dialog's events; it has none to deliver yet.
     */
    public interface Listener {
    }

    /**
     * Goes to tv_prize, while activityDesc goes to tv_desc. Both are set once and never change,
     * and a null shows as empty text.
     */
    public final String prizeDesc;
    public final String activityDesc;
    public Listener listener;

    public LotterySuccessDialog(Activity activity, String prizeDesc, String activityDesc) {
        super(activity);
        this.prizeDesc = prizeDesc;
        this.activityDesc = activityDesc;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_lottery_success;
    }

    @Override
    public final void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        final TextView prizeView = findViewById(R.id.tv_prize);
        final TextView descView = findViewById(R.id.tv_desc);
        final Button confirmButton = findViewById(R.id.btn_confirm);
        prizeView.setText(prizeDesc);
        descView.setText(activityDesc);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public final void onThrottleClick(View view) {
        // Dismissing is the only action taken on this tap.
        if (view.getId() == R.id.btn_confirm) {
            dismiss();
        }
    }
}
