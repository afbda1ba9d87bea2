/*
 * Lets the user type a password, checks it locally with ValidUtil, and sends it to the
 * set-password endpoint as a request parameter. The confirm button stays disabled while the field
 * is empty, and a text watcher enables it as soon as there is text. After the server confirms, the
 * reply is replaced by an empty Optional and fed into MultiCallback; then the main thread shows
 * the success toast and closes the screen. The subscription lives until ON_DESTROY.
 */
package com.calvenia.vpn.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.common.services.MultiCallback;
import com.calvenia.core.Optional;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.calvenia.vpn.util.ValidUtil;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import callbacks.ToastErrorConsumer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;

/**
 * Sets a first password for an account that has none. On success the cached user info is marked
 * as having a password (MultiCallback kind 20), so the account screen shows "change password".
 */
public class SetPasswordActivity extends BaseActivity implements ThrottleClickListener {

    public CommonNavView navView;
    public EditText passwordInput;
    public Button confirmButton;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_set_password;
    }

    @Override
    public final int getStatusViewId() {
        return R.id.vw_status;
    }

    @Override
    public final int getNaviViewId() {
        return R.id.vw_navi;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        navView = findViewById(R.id.cnv_nav);
        passwordInput = findViewById(R.id.et_password);
        confirmButton = findViewById(R.id.btn_confirm);

        navView.setTitle(getString(R.string.app_set_password_title));
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the field disables the button again.
                confirmButton.setEnabled(!ConfigManager.isEmpty(passwordInput));
            }
        });
        // Starts disabled because the watcher only fires on edits and the field begins empty.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public void onThrottleClick(View v) {
        if (v.getId() != R.id.btn_confirm) {
            return;
        }
        String password = ConfigManager.getText(passwordInput);
        IToast toast = CentralHub.getService(IToast.class);
        // A password that fails ValidUtil never reaches the server; the prompt string is shown
        // instead and the user can retry.
        if (!ValidUtil.isValidPassword(password)) {
            toast.showStringRes(R.string.app_change_password_password_new_prompt);
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("password", password);
        // The password goes into builder.params, unlike the dialogs, which send a body with post.
        HttpBuilder builder = new HttpBuilder("/api/user/setPassword");
        builder.params = data;
        // map runs only on a success from checkResult, which turns it into Optional.EMPTY for
        // MultiCallback. An error at any stage skips the rest of the chain and goes to
        // ToastErrorConsumer.
        Single single = ConfigManager.checkResult(builder.requestResult(Object.class))
                .map(result -> Optional.EMPTY)
                .flatMap(new MultiCallback(20))
                .observeOn(AndroidSchedulers.mainThread());
        SingleSubscribeProxy proxy = ConfigManager.bindToLifecycle(getLifecycle(),
                Lifecycle.Event.ON_DESTROY, single);
        proxy.subscribe(result -> {
            toast.showStringRes(R.string.app_set_password_success);
            finish();
        }, new ToastErrorConsumer(toast, 13));
    }
}
