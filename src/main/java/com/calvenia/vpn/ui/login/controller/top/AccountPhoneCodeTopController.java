/*
 * Keeps one flag, phoneCodeMode, and derives everything from it. setMode restyles the two titles,
 * swaps which input group is visible, moves the indicator bar and re-checks the login button.
 * onThrottleClick sends the login, register and send-code taps to the account or phone-code
 * helpers of BaseTopController according to that flag. The indicator is placed by translation, so
 * it needs laid-out titles.
 */
package com.calvenia.vpn.ui.login.controller.top;

import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.jsclient.glimmer.R;

/**
 * Account login and phone-code login on one form, switched by tapping the two titles
 * (tv_account / tv_phone_code). An indicator bar sits under the selected title.
 */
public class AccountPhoneCodeTopController extends BaseTopController implements ThrottleClickListener {

    /**
     * true while the phone-code form shows; kept across a rebuild by TopControllerFactory.
     */
    public boolean phoneCodeMode = false;

    public AccountPhoneCodeTopController(LoginActivity owner, LoginActivity activity, ConfigBean configBean, InfoBean infoBean) {
        super(owner, activity, configBean, infoBean);
        // The base constructor hid the indicator; this form is the one that uses it.
        titleIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the form of the chosen mode. `initial` is true for the first call from
     * TopControllerFactory, which always applies the mode; later calls with the mode already shown
     * do nothing.
     */
    public final void setMode(boolean phoneCodeMode, boolean initial) {
        // Example: with phoneCodeMode false, tapping tv_account again calls setMode(false, false),
        // which returns here with nothing changed.
        if (!initial && this.phoneCodeMode == phoneCodeMode) {
            return;
        }
        this.phoneCodeMode = phoneCodeMode;

        styleTitle(accountTitle, !phoneCodeMode);
        styleTitle(phoneCodeTitle, phoneCodeMode);

        // Only the visible group's fields count in refreshButtonState, which runs after this swap.
        accountInput.setVisibility(phoneCodeMode ? View.GONE : View.VISIBLE);
        accountGroup.setVisibility(phoneCodeMode ? View.GONE : View.VISIBLE);
        phoneInput.setVisibility(phoneCodeMode ? View.VISIBLE : View.GONE);
        phoneGroup.setVisibility(phoneCodeMode ? View.VISIBLE : View.GONE);
        // The login button is anchored below the forgot-password link, so in phone-code mode the
        // link only turns invisible and keeps its place.
        forgetPasswordView.setVisibility(phoneCodeMode ? View.INVISIBLE : View.VISIBLE);

        // On the first call the titles are not laid out yet; IndicatorLayoutListener places
        // the indicator after the first layout pass.
        if (!initial) {
            moveIndicator();
        }
        refreshButtonState();
    }

    /**
     * Selected title: 22dp black; the other: 16dp grey.
     */
    public final void styleTitle(android.widget.TextView title, boolean selected) {
        title.setSelected(selected);
        // setSelected also lets any state-based drawables or colours in the layout follow the
        // selection.
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, selected ? 22.0f : 16.0f);
        title.setTextColor(ContextCompat.getColor(activity,
                selected ? R.color.app_login_title_selected : R.color.app_login_title_unselected));
    }

    /**
     * Centres the indicator bar under the selected title. Needs the titles laid out.
     */
    public final void moveIndicator() {
        View selected = phoneCodeMode ? phoneCodeTitle : accountTitle;
        // Left edge of the centred bar, in the parent's coordinates. Example: title left 100,
        // width 80, bar width 20 gives x = 100 + (80 - 20) / 2 = 130.
        float x = selected.getLeft() + (selected.getWidth() - titleIndicator.getWidth()) / 2.0f;
        // Translation is relative to the bar's laid-out left, so subtracting that left places the
        // bar at x; a bar laid out at 10 gets 120.
        titleIndicator.setTranslationX(x - titleIndicator.getLeft());
    }

    @Override
    public final void onClick(View view) {
        // Lets the interface's default onClick handle taps, and that default passes them on to
        // onThrottleClick.
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public final void onThrottleClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_account) {
            setMode(false, false);
        } else if (id == R.id.tv_phone_code) {
            setMode(true, false);
        } else if (id == R.id.iv_password_toggle) {
            togglePasswordVisible();
        } else if (id == R.id.ctv_code) {
            sendPhoneCode();
        } else if (id == R.id.tv_register) {
            // Registration opens in the form matching the one shown: by phone only in phone-code
            // mode.
            openRegister(phoneCodeMode);
        } else if (id == R.id.tv_forget_password) {
            openForgetPassword();
        } else if (id == R.id.btn_login) {
            // One login button serves both forms, and the flag picks the request.
            if (phoneCodeMode) {
                loginByPhoneCode();
            } else {
                loginByAccount();
            }
        }
    }

    /**
     * Login is possible only when both fields of the shown form are filled in.
     */
    public final void refreshButtonState() {
        boolean enabled;
        if (phoneCodeMode) {
            // Checks only the fields of the shown form; the hidden form's text does not matter.
            enabled = !ConfigManager.isEmpty(phoneInput) && !ConfigManager.isEmpty(codeInput);
        } else {
            enabled = !ConfigManager.isEmpty(accountInput) && !ConfigManager.isEmpty(passwordInput);
        }
        loginButton.setEnabled(enabled);
    }
}
