/*
 * Collects registration input and submits it through VerifyRepository. initViews reads
 * EXTRA_BY_PHONE once to choose between the phone-and-code row and the account field, and one
 * TextWatcher keeps the register button in step with the fields. Taps on the button and the
 * send-code view pass through the throttling onClick into onThrottleClick, which either requests
 * an SMS code or validates and submits; every request goes through subscribe, which delivers
 * success on the main thread and is dropped with the screen.
 */
package com.calvenia.vpn.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.datacenter.repository.HeaderLoginCallable;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.calvenia.vpn.ui.login.controller.top.BaseTopController;
import com.calvenia.vpn.util.ValidUtil;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import callbacks.ToastErrorConsumer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * Registers an account with a password (and an invite code, required when the config forces
 * one). Success logs the new account in and returns RESULT_OK to the login screen. With
 * EXTRA_BY_PHONE (from the phone-code form) it registers a phone number with its SMS code instead
 * of an account.
 */
public class RegisterActivity extends BaseActivity implements ThrottleClickListener {

    /**
     * Prefixed with the class name so the key cannot clash with other extras in the same intent.
     */
    public static final String EXTRA_BY_PHONE = RegisterActivity.class.getName() + ".by_phone";

    public CommonNavView navView;
    /**
     * Read once in initViews; decides the visible fields, the button check and which request
     * register sends.
     */
    public boolean byPhone;
    public EditText phoneInput;
    public EditText codeInput;
    public TextView sendCodeView;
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
        byPhone = getIntent().getBooleanExtra(EXTRA_BY_PHONE, false);
        phoneInput = findViewById(R.id.et_phone);
        codeInput = findViewById(R.id.et_code);
        sendCodeView = findViewById(R.id.ctv_code);
        accountInput = findViewById(R.id.et_account);
        passwordInput = findViewById(R.id.et_password);
        inviteCodeInput = findViewById(R.id.et_invite_code);
        registerButton = findViewById(R.id.btn_register);

        navView.setTitle(getString(R.string.app_register_title));

        findViewById(R.id.ll_phone).setVisibility(byPhone ? View.VISIBLE : View.GONE);
        // Password and invite code stay visible in both modes.
        accountInput.setVisibility(byPhone ? View.GONE : View.VISIBLE);

        // The button is enabled only while the shown fields (account, or phone and code) and the
        // password are filled in.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // E.g. in phone mode with phone and password filled but the code empty, the button
                // stays disabled; account mode ignores the phone and code fields.
                registerButton.setEnabled((byPhone ? !ConfigManager.isEmpty(phoneInput) && !ConfigManager.isEmpty(codeInput)
                        : !ConfigManager.isEmpty(accountInput)) && !ConfigManager.isEmpty(passwordInput));
            }
        };
        // The invite code is not watched, because it is optional for enabling the button.
        accountInput.addTextChangedListener(watcher);
        phoneInput.addTextChangedListener(watcher);
        codeInput.addTextChangedListener(watcher);
        passwordInput.addTextChangedListener(watcher);
        // All watched fields start empty and the watcher fires only on edits, so the initial state
        // is set here.
        registerButton.setEnabled(false);
        registerButton.setOnClickListener(this);
        sendCodeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public void onThrottleClick(View v) {
        // The phone is checked as on the phone-code form: spaces stripped, 11 digits from 1.
        String phone = ConfigManager.getText(phoneInput).replace(" ", "");
        if (v.getId() == R.id.ctv_code) {
            if (BaseTopController.checkPhone(phone)) {
                // The countdown starts only after the code request succeeds; a failed send is
                // toasted by subscribe and leaves the view unchanged.
                subscribe(CommonRepository.requestPhoneCode(phone),
                        sent -> BaseTopController.startCodeCountdown(sendCodeView, codeInput));
            }
            return;
        }
        // Account mode skips the phone check entirely.
        if (v.getId() != R.id.btn_register || (byPhone && !BaseTopController.checkPhone(phone))) {
            return;
        }
        String account = ConfigManager.getText(accountInput);
        String password = ConfigManager.getText(passwordInput);
        String inviteCode = ConfigManager.getText(inviteCodeInput);
        IToast toast = CentralHub.getService(IToast.class);
        // The password is checked before the invite code, so at most one prompt shows per tap.
        if (!ValidUtil.isValidPassword(password)) {
            toast.showStringRes(R.string.app_register_password_prompt);
            return;
        }
        ConfigBean config = ApiConfigProxy.getInstance().config;
        if (TextUtils.isEmpty(inviteCode)) {
            // With no config loaded, the invite code counts as optional.
            if (config != null && config.isIs_invite_force()) {
                toast.showStringRes(R.string.app_register_invite_code_required);
                return;
            }
            // An empty optional code is sent as null, not as an empty string.
            inviteCode = null;
        }

        // Mode 0 registers by phone (phone, code, password, invite code), mode 1 by account.
        VerifyRepository repository = VerifyRepository.getInstance();
        // The same constructor slots carry different fields per mode: in mode 1 the password moves
        // to the second slot and the last is null, so argument order matters.
        subscribe(repository.taskManager.execute(byPhone
                ? new HeaderLoginCallable(repository, phone, ConfigManager.getText(codeInput), password, inviteCode, 0)
                : new HeaderLoginCallable(repository, account, password, inviteCode, null, 1)), result -> {
            // The result is set before finish so the calling screen receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * Runs the request with the shared wrapping; success on the main thread, errors toasted.
     * Dropped once the screen is destroyed.
     */
    private void subscribe(Single request, Consumer onSuccess) {
        // Observing on the main thread lets success callbacks touch views and finish the screen.
        Single single = ConfigManager.wrapRequest(request).observeOn(AndroidSchedulers.mainThread());
        SingleSubscribeProxy proxy = ConfigManager.bindToLifecycle(getLifecycle(),
                Lifecycle.Event.ON_DESTROY, single);
        // Errors use the same ToastErrorConsumer with 13 as the message list.
        proxy.subscribe(onSuccess, new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));
    }
}
