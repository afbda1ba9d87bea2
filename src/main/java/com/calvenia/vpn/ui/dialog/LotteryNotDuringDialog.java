/*
 * Follows the same flow as the other lottery notices. After BaseDialog inflates the layout from
 * getLayoutId, initView fills tv_desc from desc and routes the confirm button to onThrottleClick,
 * whose only effect is dismiss. No result leaves the dialog.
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
 * Tells that the lottery is not running now, with the lottery activity's description; the button closes it.
 */
public class LotteryNotDuringDialog extends BaseDialog implements ThrottleClickListener {

    /**
     * Receiver of this dialog's events; it has none to deliver yet.
     */
    public interface Listener {
    }

    /**
     * Text for tv_desc, fixed for the dialog's life; a null shows nothing.
     */
    public final String desc;
    public Listener listener;

    public LotteryNotDuringDialog(Activity activity, String desc) {
        super(activity);
        this.desc = desc;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_lottery_not_during;
    }

    @Override
    public final void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        final TextView descView = findViewById(R.id.tv_desc);
        final Button confirmButton = findViewById(R.id.btn_confirm);
        descView.setText(desc);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public final void onThrottleClick(View view) {
        // The confirm button is the only view wired to this listener; any other id is ignored.
        if (view.getId() == R.id.btn_confirm) {
            dismiss();
        }
    }
}
