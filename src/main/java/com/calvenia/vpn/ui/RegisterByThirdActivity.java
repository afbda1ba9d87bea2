/*
 * Collects an optional invite code and sends one login request built from the token and type
 * carried in the intent extras; tapping confirm is the only path to the network. The token and
 * type are filled by readIntentExtras and only read when confirm is tapped. The request runs
 * through the repository's task manager, switches to the main thread and is bound to the activity
 * lifecycle. Its success is the only way this screen sets RESULT_OK.
 */
package com.calvenia.vpn.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.repository.LoginRequestSource;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import callbacks.ToastErrorConsumer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Finishes the registration of a third-party sign-in the server does not know yet (code 107).
 * It gets the not-registered token and the register request type from its arguments, asks for an
 * invite code (required when the config forces one) and, on success, returns RESULT_OK to the
 * login screen, which is then logged in.
 */
public class RegisterByThirdActivity extends BaseActivity implements ThrottleClickListener {

    /**
     * Keys are prefixed with the class name so they cannot clash with other extras in the same
     * intent. createArgs writes them and readIntentExtras reads them back.
     */
    public static final String EXTRA_TOKEN = RegisterByThirdActivity.class.getName() + ".token";
    public static final String EXTRA_TYPE = RegisterByThirdActivity.class.getName() + ".type";

    /**
     * Filled from the extras by readIntentExtras and passed unchanged into the LoginRequestSource
     * on confirm.
     */
    public String token;
    public int type;

    public CommonNavView navView;
    public EditText inviteCodeInput;
    public Button confirmButton;

    /**
     * Google sign-in not registered: LoginRequestSource type 3.
     */
    public static Bundle createGoogleArgs(String token) {
        return createArgs(token, 3);
    }

    /**
     * Phone-code sign-in not registered: LoginRequestSource type 0.
     */
    public static Bundle createPhoneCodeArgs(String token) {
        return createArgs(token, 0);
    }

    /**
     * One-tap (Dypns) sign-in not registered: LoginRequestSource type 1.
     */
    public static Bundle createDypnsArgs(String token) {
        return createArgs(token, 1);
    }

    /**
     * The returned bundle has to become the intent's extras, because readIntentExtras reads
     * getIntent().getExtras() and no other bundle.
     */
    public static Bundle createArgs(String token, int type) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TOKEN, token);
        bundle.putInt(EXTRA_TYPE, type);
        return bundle;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_register_by_third;
    }

    @Override
    public final int getStatusViewId() {
        return R.id.vw_status;
    }

    @Override
    public final int getNaviViewId() {
        return R.id.vw_navi;
    }

    /**
     * Reports false when the base class rejects the intent, when there are no extras or when the
     * token is missing. A missing type is not an error and falls back to 1, the one-tap type.
     */
    @Override
    public final boolean readIntentExtras(Bundle savedInstanceState) {
        if (!super.readIntentExtras(savedInstanceState)) {
            return false;
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return false;
        }
        token = extras.getString(EXTRA_TOKEN);
        type = extras.getInt(EXTRA_TYPE, 1);
        return token != null;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        navView = findViewById(R.id.cnv_nav);
        inviteCodeInput = findViewById(R.id.et_invite_code);
        confirmButton = findViewById(R.id.btn_confirm);

        navView.setTitle(getString(R.string.app_register_title));
        confirmButton.setOnClickListener(this);
    }

    /**
     * Hands the click to ThrottleClickListener's default onClick; the confirm logic lives in
     * onThrottleClick.
     */
    @Override
    public void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public void onThrottleClick(View v) {
        if (v.getId() != R.id.btn_confirm) {
            return;
        }
        String inviteCode = ConfigManager.getText(inviteCodeInput);
        IToast toast = CentralHub.getService(IToast.class);
        // An empty code is blocked only when a config is loaded and forces invites. With no config
        // yet, or no forcing, the request goes out with a null code, not an empty string.
        if (TextUtils.isEmpty(inviteCode)) {
            ConfigBean config = ApiConfigProxy.getInstance().config;
            if (config != null && config.isIs_invite_force()) {
                toast.showStringRes(R.string.app_register_invite_code_required);
                return;
            }
            inviteCode = null;
        }

        // wrapRequest wraps the task-manager call and results are observed on the main thread. The
        // binding disposes the subscription at ON_DESTROY, so a reply that arrives after the
        // screen is gone does nothing.
        VerifyRepository repository = VerifyRepository.getInstance();
        Single single = ConfigManager.wrapRequest(repository.taskManager.execute(
                new LoginRequestSource(repository, token, inviteCode, type)))
                .observeOn(AndroidSchedulers.mainThread());
        SingleSubscribeProxy proxy = ConfigManager.bindToLifecycle(getLifecycle(),
                Lifecycle.Event.ON_DESTROY, single);
        // Success ends the screen with RESULT_OK for the caller. A failure is toasted by
        // ToastErrorConsumer and the screen stays open for another try.
        proxy.subscribe(result -> {
            setResult(RESULT_OK);
            finish();
        }, new ToastErrorConsumer(toast, 13));
    }
}
