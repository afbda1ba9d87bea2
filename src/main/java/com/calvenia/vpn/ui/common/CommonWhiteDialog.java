/*
 * A white confirm dialog with a title, content text, and cancel and confirm buttons. Text, gravity
 * and cancel visibility are kept in fields so callers can set them before the views exist.
 * initView copies the stored values onto the views, and once the views are found each setter also
 * updates its view directly. Button taps go through CommonWhiteDialogClickListener to the
 * CommonWhiteDialogListener, and the dialog never dismisses itself, leaving that to the listener.
 */
package com.calvenia.vpn.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvenia.uikit.dialog.BaseDialog;
import com.calvenia.uikit.util.ViewUtils;
import com.jsclient.glimmer.R;

public class CommonWhiteDialog extends BaseDialog {

    public String title;
    public String cancelText;
    public String confirmText;
    /**
     * A CharSequence rather than a String, so styled or clickable spans reach contentView intact.
     */
    public CharSequence content;

    public int gravity;

    public boolean cancelHidden;

    public Button cancelButton;
    public Button confirmButton;

    public TextView titleView;
    public TextView contentView;

    public CommonWhiteDialogListener listener;

    public CommonWhiteDialog(Activity activity) {
        super(activity);
        this.title = activity.getString(R.string.app_common_dialog_title);
        this.cancelText = activity.getString(R.string.app_common_cancel);
        this.confirmText = activity.getString(R.string.app_common_confirm);
        // Content is centered horizontally unless alignContentStart replaces this with START.
        this.gravity = Gravity.CENTER_HORIZONTAL;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_common_white;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        this.titleView = findViewById(R.id.tv_title);
        this.contentView = findViewById(R.id.tv_content);
        this.cancelButton = findViewById(R.id.btn_cancel);
        this.confirmButton = findViewById(R.id.btn_confirm);

        this.cancelButton.setOnClickListener(new CommonWhiteDialogClickListener(this, 0));
        this.confirmButton.setOnClickListener(new CommonWhiteDialogClickListener(this, 1));

        titleView.setText(title);
        contentView.setText(content);
        // Needed for any ClickableSpan inside the content to react to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setGravity(this.gravity);
        cancelButton.setText(cancelText);
        confirmButton.setText(confirmText);
        cancelButton.setVisibility(this.cancelHidden ? View.GONE : View.VISIBLE);

        // Title visibility depends on the title field, so it is worked out once the views exist
        // and the text is set.
        updateTitleVisibility();
    }

    public final void hideCancelButton() {
        this.cancelHidden = true;
        if (this.cancelButton != null) {
            this.cancelButton.setVisibility(View.GONE);
        }
    }

    public final void setCancelText(String text) {
        this.cancelText = text;
        if (this.cancelButton != null) {
            this.cancelButton.setText(text);
        }
    }

    public final void setConfirmText(String text) {
        this.confirmText = text;
        if (this.confirmButton != null) {
            this.confirmButton.setText(text);
        }
    }

    public final void setContent(CharSequence content) {
        this.content = content;
        if (this.contentView != null) {
            this.contentView.setText(content);
        }
    }

    public final void alignContentStart() {
        this.gravity = Gravity.START;
        if (this.contentView != null) {
            this.contentView.setGravity(Gravity.START);
        }
    }

    public final void setTitleText(String text) {
        this.title = text;
        if (this.titleView != null) {
            this.titleView.setText(text);
            updateTitleVisibility();
        }
    }

    /**
     * Needs titleView and contentView from initView; setTitleText calls it only after those are
     * found. A null or empty title hides the title row and pushes the content down to top margin
     * 38 to keep the top spacing. Otherwise the title shows and the content sits at margin 14.
     */
    public final void updateTitleVisibility() {
        if (TextUtils.isEmpty(title)) {
            this.titleView.setVisibility(View.GONE);

            ViewUtils.setMarginTop(this.contentView, 38);
        } else {
            this.titleView.setVisibility(View.VISIBLE);

            ViewUtils.setMarginTop(this.contentView, 14);
        }
    }

    public interface CommonWhiteDialogListener {
        void onCancel(CommonWhiteDialog dialog);

        void onConfirm(CommonWhiteDialog dialog);
    }
}
