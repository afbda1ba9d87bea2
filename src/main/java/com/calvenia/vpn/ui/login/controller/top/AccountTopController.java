/*
 * Handles the account-only form. Taps go through the interface's default onClick to
 * onThrottleClick, which runs the shared helpers of BaseTopController. refreshButtonState keeps
 * the login button in step with the two fields.
 */
package com.calvenia.vpn.ui.login.controller.top;

import android.view.View;

import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.jsclient.glimmer.R;

// Account + password login.
public class AccountTopController extends BaseTopController implements ThrottleClickListener {

    public AccountTopController(LoginActivity owner, LoginActivity activity, ConfigBean configBean, InfoBean infoBean) {
        super(owner, activity, configBean, infoBean);
    }

    @Override
    public final void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public final void onThrottleClick(View view) {
        int id = view.getId();
        // Only the password form's controls are routed here; title taps and the send-code view are
        // not.
        if (id == R.id.iv_password_toggle) {
            togglePasswordVisible();
        } else if (id == R.id.tv_register) {
            // This form has no phone mode, so registration always opens with byPhone false.
            openRegister(false);
        } else if (id == R.id.tv_forget_password) {
            openForgetPassword();
        } else if (id == R.id.btn_login) {
            loginByAccount();
        }
    }

    // Login is possible only when both account and password are filled in.
    public final void refreshButtonState() {
        // Enabled only when ConfigManager.isEmpty reports neither field empty.
        boolean enabled =
                !ConfigManager.isEmpty(accountInput) && !ConfigManager.isEmpty(passwordInput);
        loginButton.setEnabled(enabled);
    }
}
