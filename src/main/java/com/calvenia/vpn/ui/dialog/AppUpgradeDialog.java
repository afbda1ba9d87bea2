/*
 * An upgrade prompt built from an AndroidBean. It shows the version name and release notes, hides
 * the cancel option when the upgrade is mandatory, and offers a customer service link. It also
 * shows the signed-in user's username or account ID, which can be tapped to copy. The dialog is
 * its own throttled click listener for every clickable view, and it passes cancel and confirm to
 * AppUpgradeDialogListener without dismissing itself. Views are found in initView, so
 * setConfirmText and setCancelVisible need initView to have run.
 */
package com.calvenia.vpn.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.centralhub.services.config.beans.AndroidBean;
import com.calvenia.core.utils.I18nUtil;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.repository.SelfRepository;
import com.calvenia.uikit.dialog.BaseDialog;
import com.calvenia.uikit.util.ClipboardUtils;
import com.calvenia.uikit.util.SizeUtils;
import com.calvenia.uikit.util.SpanUtils;
import com.calvenia.uikit.util.ThrottleClickSpan;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.uikit.util.ViewUtils;
import com.calvenia.vpn.service.RouterImpl;
import com.jsclient.glimmer.R;

import java.util.WeakHashMap;

public class AppUpgradeDialog extends BaseDialog implements ThrottleClickListener {

    /**
     * Receives the two button taps; what cancelling or upgrading then does is left to the
     * implementer.
     */
    public interface AppUpgradeDialogListener {
        void onCancel();
        void onConfirm(AppUpgradeDialog dialog);
    }

    public final AndroidBean bean;

    public Button confirmButton;

    public TextView contentView;
    public TextView versionView;
    public TextView cancelView;
    public TextView serviceView;

    public TextView idValueView, usernameValueView;
    public ConstraintLayout idLayout, usernameLayout;

    public LinearLayout accountInfoLayout;

    public AppUpgradeDialogListener listener;

    public AppUpgradeDialog(Activity context, AndroidBean bean) {
        super(context);
        this.bean = bean;
        // Back presses and outside taps do not close the dialog, so a mandatory upgrade cannot be
        // skipped that way.
        setCancelable(false);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_app_upgrade;
    }

    @Override
    public final void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        contentView = findViewById(R.id.tv_content);
        versionView = findViewById(R.id.tv_version_code);
        cancelView = findViewById(R.id.tv_cancel);
        confirmButton = findViewById(R.id.btn_confirm);
        serviceView = findViewById(R.id.tv_service);
        accountInfoLayout = findViewById(R.id.ll_account_info);
        idLayout = findViewById(R.id.cl_id);
        idValueView = findViewById(R.id.tv_id_value);
        usernameLayout = findViewById(R.id.cl_username);
        usernameValueView = findViewById(R.id.tv_username_value);

        versionView.setText(I18nUtil.format("V%s", bean.getVersionName()));
        contentView.setText(bean.getContent());

        // For a mandatory upgrade there is no cancel option, and the confirm button moves up from
        // top margin 53 to 27 to take the freed space.
        if (bean.getMust()) {
            cancelView.setVisibility(View.GONE);
            ViewUtils.setMarginTop(confirmButton, 27);
        } else {
            cancelView.setVisibility(View.VISIBLE);
            ViewUtils.setMarginTop(confirmButton, 53);
        }

        final SpanUtils spanUtils = SpanUtils.with(serviceView);
        spanUtils.append(getContext().getString(R.string.app_upgrade_dialog_service));
        spanUtils.append(getContext().getString(R.string.app_home_service));
        final ThrottleClickSpan clickSpan = new ThrottleClickSpan() {
            {
                // The instance initializer gives this span its own WeakHashMap for lastClickTimes.
                lastClickTimes = new WeakHashMap<>();
            }

            @Override
            public final void onSpanClick() {
                RouterImpl.getInstance().openCustomerService();
            }

            // Replaces the default link look with the primary color and an underline.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(getContext(), R.color.uikit_color_light_primary));
                ds.setUnderlineText(true);
            }
        };
        // the span only reacts to clicks when the text view has a link movement method
        final TextView spanTextView = spanUtils.textView;
        if (spanTextView != null && spanTextView.getMovementMethod() == null) {
            spanTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Assigned before create() builds the text into serviceView, so the span is applied to it.
        spanUtils.clickSpan = clickSpan;
        spanUtils.create();

        SelfRepository.getInstance();
        final InfoBean infoBean = SelfInfoProxy.getInstance().userInfo;
        // With no cached user info, the whole account block is hidden.
        if (infoBean == null) {
            accountInfoLayout.setVisibility(View.GONE);
        } else {
            accountInfoLayout.setVisibility(View.VISIBLE);
            // A non-empty username takes precedence over the account ID, and exactly one of the
            // two rows is shown.
            if (!TextUtils.isEmpty(infoBean.getUser_name())) {
                idLayout.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.VISIBLE);
                usernameValueView.setText(infoBean.getUser_name());
            } else {
                idLayout.setVisibility(View.VISIBLE);
                usernameLayout.setVisibility(View.GONE);
                idValueView.setText(infoBean.getAccount());
            }
        }

        // Both value views are reset to wrap their text, so the first layout reports the text's
        // natural width for the listeners below to compare with the row width.
        final ViewGroup.LayoutParams idParams = idValueView.getLayoutParams();
        idParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        idValueView.setLayoutParams(idParams);
        final ViewGroup.LayoutParams usernameParams = usernameValueView.getLayoutParams();
        usernameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        usernameValueView.setLayoutParams(usernameParams);

        // After the first layout, ID text wider than idLayout minus 62dp is fixed to that
        // width. Example: at density 2, 62dp is 124px; in a 400px row, text wider than 276px is
        // set to 276px.
        idValueView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // Removed on its first call, so the cap is applied once; later text changes are
                // not measured again.
                idValueView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The bound is the ID row itself; usernameLayout is GONE (width 0) whenever the ID
                // row shows.
                if (idValueView.getWidth() > idLayout.getWidth() - SizeUtils.dp2px(62)) {
                    ViewGroup.LayoutParams layoutParams = idValueView.getLayoutParams();
                    layoutParams.width = idLayout.getWidth() - SizeUtils.dp2px(62);
                    idValueView.setLayoutParams(layoutParams);
                }
            }
        });

        // The same cap applies to the username row. Example: at density 3, 62dp is 186px, so in a
        // 500px row a username wider than 314px is fixed at 314px.
        usernameValueView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                usernameValueView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (usernameValueView.getWidth() > usernameLayout.getWidth() - SizeUtils.dp2px(62)) {
                    ViewGroup.LayoutParams layoutParams = usernameValueView.getLayoutParams();
                    layoutParams.width = usernameLayout.getWidth() - SizeUtils.dp2px(62);
                    usernameValueView.setLayoutParams(layoutParams);
                }
            }
        });

        // The dialog itself handles each of these clicks in onThrottleClick.
        serviceView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        idLayout.setOnClickListener(this);
        usernameLayout.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    /**
     * Dispatches on the view id. tv_service matches no branch, so a tap on it does nothing here.
     */
    @Override
    public final void onThrottleClick(View view) {
        final int id = view.getId();

        // Cancel and confirm only notify the listener, and when none is set the tap is ignored.
        if (id == R.id.tv_cancel) {
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == R.id.btn_confirm) {
            if (listener != null) {
                listener.onConfirm(this);
            }
        } else if (id == R.id.cl_id) {
            // Copies the text currently shown, then confirms with a toast from the IToast service.
            ClipboardUtils.copyText(this.idValueView.getText());

            final IToast toast = CentralHub.getService(IToast.class);
            toast.showStringRes(R.string.app_upgrade_dialog_id_copied);
        } else if (id == R.id.cl_username) {
            ClipboardUtils.copyText(this.usernameValueView.getText());

            final IToast toast = CentralHub.getService(IToast.class);
            toast.showStringRes(R.string.app_upgrade_dialog_username_copied);
        }
    }

    /**
     * Uses confirmButton directly, so it must be called after initView.
     */
    public final void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    /**
     * Lets a caller show or hide cancel after initView, overriding the choice made from getMust().
     */
    public final void setCancelVisible(boolean visible) {
        cancelView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
