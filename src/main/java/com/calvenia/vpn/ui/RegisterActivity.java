package com.calvenia.vpn.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.repository.HeaderLoginCallable;
import com.calvenia.datacenter.repository.VerifyRepository;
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

/**
 * Registers an account with a password (and an invite code, required when the config forces
 * one). Success logs the new account in and returns RESULT_OK to the login screen.
 */
public class RegisterActivity extends BaseActivity implements ThrottleClickListener {

    public CommonNavView navView;
    public EditText accountInput;
    public EditText passwordInput;
    public EditText inviteCodeInput;
    public Button registerButton;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_register;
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
        accountInput = findViewById(R.id.et_account);
        passwordInput = findViewById(R.id.et_password);
        inviteCodeInput = findViewById(R.id.et_invite_code);
        registerButton = findViewById(R.id.btn_register);

        navView.setTitle(getString(R.string.app_register_title));

        // The button is enabled only while account and password are both filled in.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                registerButton.setEnabled(!ConfigManager.isEmpty(accountInput) && !ConfigManager.isEmpty(passwordInput));
            }
        };
        accountInput.addTextChangedListener(watcher);
        passwordInput.addTextChangedListener(watcher);
        registerButton.setEnabled(false);
        registerButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public void onThrottleClick(View v) {
        if (v.getId() != R.id.btn_register) {
            return;
        }
        String account = ConfigManager.getText(accountInput);
        String password = ConfigManager.getText(passwordInput);
        String inviteCode = ConfigManager.getText(inviteCodeInput);
        IToast toast = (IToast) CentralHub.getService(IToast.class);
        if (!ValidUtil.isValidPassword(password)) {
            toast.showStringRes(R.string.app_register_password_prompt);
            return;
        }
        ConfigBean config = ApiConfigProxy.getInstance().config;
        if (TextUtils.isEmpty(inviteCode)) {
            if (config != null && config.isIs_invite_force()) {
                toast.showStringRes(R.string.app_register_invite_code_required);
                return;
            }
            inviteCode = null;
        }

        VerifyRepository repository = VerifyRepository.getInstance();
        Single single = ConfigManager.wrapRequest(repository.taskManager.execute(
                new HeaderLoginCallable(repository, account, password, inviteCode, null, 1)))
                .observeOn(AndroidSchedulers.mainThread());
        SingleSubscribeProxy proxy = (SingleSubscribeProxy) ConfigManager.bindToLifecycle(getLifecycle(),
                Lifecycle.Event.ON_DESTROY, single);
        proxy.subscribe(result -> {
            setResult(RESULT_OK);
            finish();
        }, new ToastErrorConsumer(toast, 13));
    }
}
