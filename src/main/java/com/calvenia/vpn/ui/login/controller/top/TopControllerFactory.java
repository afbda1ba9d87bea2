/*
 * Builds the top login controller for the current configuration and lays out the shared login
 * views for it. Two flags on ConfigBean pick one of four forms: account plus phone-code tabs,
 * account only, phone-code only, or a NoneTopController when neither flag is set or no config
 * exists. Each branch toggles view visibility and re-anchors the title and login button in the
 * ConstraintLayout. It then attaches text watchers and registers the new controller as click
 * listener for the views its form uses. The previous controller is read only so a rebuilt tabbed
 * form can keep its selected tab.
 */
package com.calvenia.vpn.ui.login.controller.top;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.uikit.util.ViewUtils;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.jsclient.glimmer.R;

public class TopControllerFactory {
  /**
   * Every path assigns a new controller, so the result is never null. oldController may be null,
   * since it is only tested with instanceof.
   */
  public static BaseTopController create(
      LoginActivity loginActivity,
      LoginActivity activity,
      ConfigBean configBean,
      InfoBean infoBean,
      BaseTopController oldController) {
    BaseTopController controller = null;
    // Without a config there are no flags to read, so the empty controller is returned with a null
    // config.
    if (configBean == null) {
      return new NoneTopController(loginActivity, activity, null, infoBean);
    }

    if (configBean.isIs_account_login()) {
      if (configBean.isIs_phone_code_login()) {
        AccountPhoneCodeTopController accountPhoneCodeController =
            new AccountPhoneCodeTopController(loginActivity, activity, configBean, infoBean);
        // Both tab titles share one row. The account title is baseline-aligned to the phone-code
        // title, and its bottom-to-top constraint is cleared, leaving the baseline as its only
        // vertical anchor.
        accountPhoneCodeController.accountTitle.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams accountTitleParams =
            (ConstraintLayout.LayoutParams) accountPhoneCodeController.accountTitle.getLayoutParams();
        accountTitleParams.baselineToBaseline = R.id.tv_phone_code;
        accountTitleParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        accountPhoneCodeController.accountTitle.setLayoutParams(accountTitleParams);
        accountPhoneCodeController.phoneCodeTitle.setVisibility(View.VISIBLE);
        accountPhoneCodeController.forgetPasswordView.setVisibility(View.VISIBLE);
        accountPhoneCodeController.loginButton.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams loginButtonParams =
            (ConstraintLayout.LayoutParams) accountPhoneCodeController.loginButton.getLayoutParams();
        // The login button goes below the forget-password link, which is visible in this form.
        loginButtonParams.topToBottom = R.id.tv_forget_password;
        accountPhoneCodeController.loginButton.setLayoutParams(loginButtonParams);
        // IndicatorLayoutListener gets this controller and is hooked to the account title's global
        // layout, so it runs after views have been measured and positioned.
        accountPhoneCodeController.accountTitle.getViewTreeObserver().addOnGlobalLayoutListener(new IndicatorLayoutListener(accountPhoneCodeController));
        // All four inputs get a watcher over the same controller, since fields on either tab can
        // change.
        accountPhoneCodeController.accountInput.addTextChangedListener(new AccountPhoneCodeInputWatcher(accountPhoneCodeController));
        accountPhoneCodeController.passwordInput.addTextChangedListener(new AccountPhoneCodeInputWatcher(accountPhoneCodeController));
        accountPhoneCodeController.phoneInput.addTextChangedListener(new AccountPhoneCodeInputWatcher(accountPhoneCodeController));
        accountPhoneCodeController.codeInput.addTextChangedListener(new AccountPhoneCodeInputWatcher(accountPhoneCodeController));
        // The phone-code tab flag carries over only if the old controller was also a tabbed
        // controller in phoneCodeMode. Any other old controller, or null, passes false.
        accountPhoneCodeController.setMode(
            (oldController instanceof AccountPhoneCodeTopController) && ((AccountPhoneCodeTopController) oldController).phoneCodeMode,
            true);
        // Every tappable view of the tabbed form, both tab titles included, sends its clicks to
        // this controller.
        accountPhoneCodeController.accountTitle.setOnClickListener(accountPhoneCodeController);
        accountPhoneCodeController.phoneCodeTitle.setOnClickListener(accountPhoneCodeController);
        accountPhoneCodeController.passwordToggle.setOnClickListener(accountPhoneCodeController);
        accountPhoneCodeController.sendCodeView.setOnClickListener(accountPhoneCodeController);
        accountPhoneCodeController.registerView.setOnClickListener(accountPhoneCodeController);
        accountPhoneCodeController.forgetPasswordView.setOnClickListener(accountPhoneCodeController);
        accountPhoneCodeController.loginButton.setOnClickListener(accountPhoneCodeController);
        controller = accountPhoneCodeController;
      } else {
        AccountTopController accountController =
            new AccountTopController(loginActivity, activity, configBean, infoBean);
        accountController.accountTitle.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams accountTitleParams =
            (ConstraintLayout.LayoutParams) accountController.accountTitle.getLayoutParams();
        // The account-only form drops the baseline link and anchors the title above gl_anchor.
        // Being the sole title, it is styled as a 22dp black heading.
        accountTitleParams.baselineToBaseline = ConstraintLayout.LayoutParams.UNSET;
        accountTitleParams.bottomToTop = R.id.gl_anchor;
        accountController.accountTitle.setLayoutParams(accountTitleParams);
        accountController.accountTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f);
        accountController.accountTitle.setTextColor(Color.BLACK);
        accountController.accountInput.setVisibility(View.VISIBLE);
        accountController.accountGroup.setVisibility(View.VISIBLE);
        accountController.phoneCodeTitle.setVisibility(View.GONE);
        accountController.phoneInput.setVisibility(View.GONE);
        accountController.phoneGroup.setVisibility(View.GONE);
        accountController.forgetPasswordView.setVisibility(View.VISIBLE);
        accountController.loginButton.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams loginButtonParams =
            (ConstraintLayout.LayoutParams) accountController.loginButton.getLayoutParams();
        loginButtonParams.topToBottom = R.id.tv_forget_password;
        accountController.loginButton.setLayoutParams(loginButtonParams);
        // Only the account and password fields are watched here. refreshButtonState then sets the
        // button's initial state, because watchers react only to later edits.
        accountController.accountInput.addTextChangedListener(new AccountInputWatcher(accountController));
        accountController.passwordInput.addTextChangedListener(new AccountInputWatcher(accountController));
        accountController.refreshButtonState();
        accountController.passwordToggle.setOnClickListener(accountController);
        accountController.registerView.setOnClickListener(accountController);
        accountController.forgetPasswordView.setOnClickListener(accountController);
        accountController.loginButton.setOnClickListener(accountController);
        controller = accountController;
      }
    } else if (configBean.isIs_phone_code_login()) {
      PhoneCodeTopController phoneCodeController =
          new PhoneCodeTopController(loginActivity, activity, configBean, infoBean);
      // The phone-only form hides the account title, input and group, and makes the phone-code
      // title the heading with a 28.0f top margin, 22dp text and black color.
      phoneCodeController.accountTitle.setVisibility(View.GONE);
      phoneCodeController.accountInput.setVisibility(View.GONE);
      phoneCodeController.accountGroup.setVisibility(View.GONE);
      phoneCodeController.phoneCodeTitle.setVisibility(View.VISIBLE);
      ViewUtils.setMarginTop(phoneCodeController.phoneCodeTitle, 28.0f);
      phoneCodeController.phoneCodeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f);
      phoneCodeController.phoneCodeTitle.setTextColor(Color.BLACK);
      phoneCodeController.phoneInput.setVisibility(View.VISIBLE);
      phoneCodeController.phoneGroup.setVisibility(View.VISIBLE);
      // With the forget-password link hidden, the login button is anchored below the register view
      // instead.
      phoneCodeController.forgetPasswordView.setVisibility(View.GONE);
      phoneCodeController.loginButton.setVisibility(View.VISIBLE);
      ConstraintLayout.LayoutParams loginButtonParams =
          (ConstraintLayout.LayoutParams) phoneCodeController.loginButton.getLayoutParams();
      loginButtonParams.topToBottom = R.id.tv_register;
      phoneCodeController.loginButton.setLayoutParams(loginButtonParams);
      phoneCodeController.phoneInput.addTextChangedListener(new PhoneCodeInputWatcher(phoneCodeController));
      phoneCodeController.codeInput.addTextChangedListener(new PhoneCodeInputWatcher(phoneCodeController));
      phoneCodeController.refreshButtonState();
      // Only send-code, register and login are wired, matching the views onThrottleClick handles.
      phoneCodeController.sendCodeView.setOnClickListener(phoneCodeController);
      phoneCodeController.registerView.setOnClickListener(phoneCodeController);
      phoneCodeController.loginButton.setOnClickListener(phoneCodeController);
      controller = phoneCodeController;
    } else {
      // With neither login flag set, the empty controller receives the config as is.
      controller = new NoneTopController(loginActivity, activity, configBean, infoBean);
    }
    return controller;
  }
}
