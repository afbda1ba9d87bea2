/*
 * Binds all the login form views once in the constructor and leaves it to subclasses to decide
 * which are shown and where taps lead. The phone-code path runs in two steps. sendPhoneCode
 * validates the number and requests an SMS, and its success starts the resend countdown through
 * onPhoneCodeSent. loginByPhoneCode later sends the number with the typed code. Every request is
 * wrapped by ConfigManager, observed on the main thread and bound to a lifecycle, so it is dropped
 * at ON_DESTROY.
 */
package com.calvenia.vpn.ui.login.controller.top;

import callbacks.ToastErrorConsumer;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.datacenter.repository.LoginRequestSource;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.third.login.compat.CredentialEmitter;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.RegisterActivity;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.calvenia.vpn.ui.login.LoginResultHandler;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Top half of the login screen (cl_top_login). Holds every view of the account and phone-code
 * forms; TopControllerFactory picks the subclass from the api config and shows or hides the views
 * for it. The request helpers below are shared by the account controllers; PhoneCodeTopController
 * keeps its own copies of the phone-code ones.
 */
public abstract class BaseTopController {

    /**
     * Implemented by LoginActivity; no callback is needed, controllers reach the activity directly.
     */
    public interface Listener {
    }

    /**
     * Seconds before another SMS code can be requested.
     */
    public static final int CODE_COUNTDOWN_SECONDS = 60;

    /**
     * Same check as PhoneCodeTopController: 11 digits starting with 1, spaces stripped first.
     */
    public static final String PHONE_REGEX = "^[1]\\d{10}$";

    /**
     * owner's lifecycle bounds the send-code request. activity's lifecycle bounds the two logins,
     * and activity also supplies views, strings and the register launcher.
     */
    public final LoginActivity owner;
    public final LoginActivity activity;
    public final ConfigBean configBean;
    public final InfoBean infoBean;

    public final TextView accountTitle;
    public final TextView phoneCodeTitle;
    public final EditText accountInput;
    public final EditText passwordInput;
    public final View passwordToggle;
    public final View accountGroup;
    public final EditText phoneInput;
    public final EditText codeInput;
    public final View phoneGroup;
    public final TextView sendCodeView;
    public final TextView registerView;
    public final TextView forgetPasswordView;
    public final Button loginButton;
    /**
     * Bar under the selected title; only the combined controller shows it.
     */
    public final View titleIndicator;

    /**
     * Resend countdown on sendCodeView; null when none runs.
     */
    public CountDownTimer codeTimer;

    public BaseTopController(LoginActivity owner, LoginActivity activity, ConfigBean configBean, InfoBean infoBean) {
        this.owner = owner;
        this.activity = activity;
        this.configBean = configBean;
        this.infoBean = infoBean;

        accountTitle = activity.findViewById(R.id.tv_account);
        phoneCodeTitle = activity.findViewById(R.id.tv_phone_code);
        accountInput = activity.findViewById(R.id.et_account);
        passwordInput = activity.findViewById(R.id.et_password);
        passwordToggle = activity.findViewById(R.id.iv_password_toggle);
        accountGroup = activity.findViewById(R.id.gp_account);
        phoneInput = activity.findViewById(R.id.et_phone);
        codeInput = activity.findViewById(R.id.et_code);
        phoneGroup = activity.findViewById(R.id.gp_phone);
        sendCodeView = activity.findViewById(R.id.ctv_code);
        registerView = activity.findViewById(R.id.tv_register);
        forgetPasswordView = activity.findViewById(R.id.tv_forget_password);
        loginButton = activity.findViewById(R.id.btn_login);
        titleIndicator = activity.findViewById(R.id.vw_title_indicator);
        // Hidden by default; AccountPhoneCodeTopController shows it again in its own constructor.
        titleIndicator.setVisibility(View.GONE);
    }

    /**
     * Send-code success (CredentialEmitter kind 7): sendCodeView counts down and stays disabled
     * until it may be tapped again, and the cursor moves to the code field.
     */
    public void onPhoneCodeSent() {
        // Cancels a countdown that is still running, so two timers do not both write to
        // sendCodeView and the older one's onFinish cannot re-enable it early.
        if (codeTimer != null) {
            codeTimer.cancel();
        }
        codeTimer = startCodeCountdown(sendCodeView, codeInput);
    }

    /**
     * The countdown of onPhoneCodeSent, also run by the register screen's send-code button.
     */
    public static CountDownTimer startCodeCountdown(TextView sendCodeView, EditText codeInput) {
        // Disabled first, so a second send cannot start while the countdown runs.
        sendCodeView.setEnabled(false);
        sendCodeView.setText(sendCodeView.getContext().getString(R.string.app_login_code_countdown, CODE_COUNTDOWN_SECONDS));
        // Total 60 000 ms with a tick every 1 000 ms. The L suffix makes the product a long, the
        // type CountDownTimer takes.
        CountDownTimer timer = new CountDownTimer(CODE_COUNTDOWN_SECONDS * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounded up, so the first tick after "60s" shows "59s", not "58s".
                int seconds = (int) ((millisUntilFinished + 999L) / 1000L);
                sendCodeView.setText(sendCodeView.getContext().getString(R.string.app_login_code_countdown, seconds));
            }

            @Override
            public void onFinish() {
                // Re-enabled only here, once the full period has passed; cancel() skips onFinish.
                sendCodeView.setEnabled(true);
                sendCodeView.setText(R.string.app_login_get_code);
            }
        };
        timer.start();
        // Focus moves to the code field as soon as the countdown starts, ready for the SMS code.
        codeInput.requestFocus();
        // Returned so the caller can cancel it later; onPhoneCodeSent keeps it in codeTimer.
        return timer;
    }

    /**
     * Phone number as typed, without spaces.
     */
    public final String getPhone() {
        // Only ASCII spaces are removed. Example: "1 2345 678 901" becomes "12345678901".
        return phoneInput.getText().toString().replace(" ", "");
    }

    /**
     * Toasts and returns false unless the phone number has the accepted form.
     */
    public static boolean checkPhone(String phone) {
        // Example: "12345678901" passes; "2345678901" (10 digits) and "112345678901" (12 digits)
        // fail.
        if (!RegexUtils.isMatch(PHONE_REGEX, phone)) {
            // Reuses the forgot-password screen's wrong-number text; callers stop on false without
            // a toast of their own.
            CentralHub.getService(IToast.class).showStringRes(R.string.app_forget_password_wrong_phone);
            return false;
        }
        return true;
    }

    /**
     * POST /api/base/phoneCode; success starts the countdown (CredentialEmitter kind 7), errors are
     * toasted. Dropped once the screen is destroyed.
     */
    public final void sendPhoneCode() {
        String phone = getPhone();
        // An invalid number is toasted by checkPhone, and nothing is sent.
        if (!checkPhone(phone)) {
            return;
        }
        // Switched to the main thread because onPhoneCodeSent touches views.
        Single request =
                ConfigManager.wrapRequest(CommonRepository.requestPhoneCode(phone)).observeOn(AndroidSchedulers.mainThread());
        ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(owner.getLifecycle(), Lifecycle.Event.ON_DESTROY, request))
                .subscribe(
                        new CredentialEmitter(this, 7),
                        new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));
    }

    /**
     * Phone + SMS code login (LoginRequestSource type 2). Success finishes the screen
     * (LoginResultHandler 2); errors go to LoginResultHandler 3, which handles "not registered".
     */
    public final void loginByPhoneCode() {
        // Same number handling as sendPhoneCode, so a number that could get a code also passes
        // here.
        String phone = getPhone();
        if (!checkPhone(phone)) {
            return;
        }
        // The code is sent as typed, with no format check here; the login button's enabled state
        // is the only guard that it is filled in.
        String code = ConfigManager.getText(codeInput);
        VerifyRepository repository = VerifyRepository.getInstance();
        // The request runs through the repository's taskManager, and wrapRequest is applied on top
        // before the switch to the main thread.
        Single request =
                ConfigManager.wrapRequest(
                                repository.taskManager.execute(new LoginRequestSource(repository, phone, code, 2)))
                        .observeOn(AndroidSchedulers.mainThread());
        ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(activity.getLifecycle(), Lifecycle.Event.ON_DESTROY, request))
                .subscribe(
                        new LoginResultHandler(activity, 2),
                        new LoginResultHandler(activity, 3));
    }

    /**
     * Account + password login (LoginRequestSource type 4, /api/user/passport/loginByAccount).
     * Success finishes the screen with false (LoginResultHandler 9); errors are toasted.
     */
    public final void loginByAccount() {
        // Neither value is checked here; refreshButtonState keeps the login button disabled while
        // either field is empty.
        String account = ConfigManager.getText(accountInput);
        String password = ConfigManager.getText(passwordInput);
        VerifyRepository repository = VerifyRepository.getInstance();
        Single request =
                ConfigManager.wrapRequest(
                                repository.taskManager.execute(new LoginRequestSource(repository, account, password, 4)))
                        .observeOn(AndroidSchedulers.mainThread());
        ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(activity.getLifecycle(), Lifecycle.Event.ON_DESTROY, request))
                .subscribe(
                        new LoginResultHandler(activity, 9),
                        new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));
    }

    /**
     * Own registration, by phone when byPhone; its RESULT_OK comes back through the login
     * activity's launcher.
     */
    public final void openRegister(boolean byPhone) {
        // The top activity starts RegisterActivity, with the application context building the
        // Intent; byPhone travels as EXTRA_BY_PHONE.
        RouterImpl.getInstance()
                .startActivity(
                        ActivityUtils.getTopActivity(),
                        new Intent(Utils.getApp(), RegisterActivity.class).putExtra(RegisterActivity.EXTRA_BY_PHONE, byPhone),
                        activity.registerLauncher);
    }

    /**
     * No reset screen exists in the app; a forgotten password goes to customer service.
     */
    public final void openForgetPassword() {
        RouterImpl.getInstance().openCustomerService();
    }

    /**
     * Shows or hides the password text; the toggle is selected while the text shows.
     */
    public final void togglePasswordVisible() {
        // The toggle's selected state is the only record of visibility. Example: when unselected,
        // a tap gives visible true, selects the toggle and switches to plain text.
        boolean visible = !passwordToggle.isSelected();
        passwordToggle.setSelected(visible);
        // HideReturnsTransformationMethod shows the characters as typed, and
        // PasswordTransformationMethod masks them.
        passwordInput.setTransformationMethod(
                visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        // Keep the cursor at the end after the text is redrawn.
        passwordInput.setSelection(passwordInput.getText().length());
    }
}
