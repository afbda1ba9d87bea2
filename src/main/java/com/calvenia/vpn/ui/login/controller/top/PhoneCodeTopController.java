/*
 * Handles the phone-number login form. onThrottleClick dispatches on the view id to one of three
 * actions: sending a verification code, opening phone registration, or logging in with phone and
 * code. Both requests are wrapped by ConfigManager.wrapRequest and observed on the Android main
 * thread. Each is bound to an ON_DESTROY lifecycle event, so its result is dropped once that
 * screen is destroyed. refreshButtonState enables the login button only while both fields are
 * filled, and the factory calls it once during setup.
 */
package com.calvenia.vpn.ui.login.controller.top;

import callbacks.ToastErrorConsumer;

import android.content.Intent;
import android.view.View;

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
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.RegisterActivity;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.calvenia.vpn.ui.login.LoginResultHandler;
import com.jsclient.glimmer.R;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.SingleSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

// 手机登录
public class PhoneCodeTopController extends BaseTopController implements ThrottleClickListener {
  public PhoneCodeTopController(
      LoginActivity loginActivity,
      LoginActivity activity,
      ConfigBean configBean,
      InfoBean infoBean) {
    super(loginActivity, activity, configBean, infoBean);
  }

  @Override
  public final void onThrottleClick(View view) {
    if (view.getId() == R.id.ctv_code) {
      // Spaces are stripped before checking, so input typed as "123 4567 8901" becomes
      // "12345678901". The pattern accepts that: a leading 1 followed by exactly ten digits,
      // eleven in all.
      String phone = phoneInput.getText().toString().replace(" ", "");
      if (!RegexUtils.isMatch("^[1]\\d{10}$", phone)) {
        CentralHub.getService(IToast.class).showStringRes(R.string.app_forget_password_wrong_phone);
        return;
      }

      CommonRepository.getInstance();
      // The send-code result arrives on the main thread, and the subscription is disposed when
      // owner's lifecycle reaches ON_DESTROY. Success goes to a CredentialEmitter for this
      // controller, and errors go to a ToastErrorConsumer built on the toast service.
      Single request =
          ConfigManager.wrapRequest(CommonRepository.requestPhoneCode(phone)).observeOn(AndroidSchedulers.mainThread());
      ((SingleSubscribeProxy)
              AutoDispose.autoDisposable(
                      AndroidLifecycleScopeProvider.from(owner.getLifecycle(), Lifecycle.Event.ON_DESTROY))
                  .apply(request))
          .subscribe(
              new CredentialEmitter(this, 7),
              new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));
      return;
    }

    LoginActivity loginActivity = activity;
    if (view.getId() == R.id.tv_register) {
      // The register screen is started through the login activity's launcher, so its result comes
      // back to that activity. From this form it registers by phone.
      RouterImpl.getInstance()
          .startActivity(
              ActivityUtils.getTopActivity(),
              new Intent(Utils.getApp(), RegisterActivity.class).putExtra(RegisterActivity.EXTRA_BY_PHONE, true),
              loginActivity.registerLauncher);
      return;
    }

    if (view.getId() == R.id.btn_login) {
      // Same eleven-digit check as for sending the code, repeated because the number may have been
      // edited since then.
      String phone = phoneInput.getText().toString().replace(" ", "");
      if (!RegexUtils.isMatch("^[1]\\d{10}$", phone)) {
        CentralHub.getService(IToast.class).showStringRes(R.string.app_forget_password_wrong_phone);
        return;
      }

      String code = ConfigManager.getText(codeInput);
      VerifyRepository repository = VerifyRepository.getInstance();
      // The login call runs through the verify repository's task manager with the entered phone
      // and code, and its result is observed on the main thread.
      Single request =
          ConfigManager.wrapRequest(
                  repository.taskManager.execute(new LoginRequestSource(repository, phone, code, 2)))
              .observeOn(AndroidSchedulers.mainThread());
      ((SingleSubscribeProxy)
              ConfigManager.bindToLifecycle(loginActivity.getLifecycle(), Lifecycle.Event.ON_DESTROY, request))
          .subscribe(
              new LoginResultHandler(loginActivity, 2),
              new LoginResultHandler(loginActivity, 3));
    }
  }

  @Override
  public final void onClick(View view) {
    // Clicks are routed through the interface's default onClick rather than handled here directly.
    ThrottleClickListener.super.onClick(view);
  }

  // 手机号与验证码均已填写时才可登录
  public final void refreshButtonState() {
    // For example, a filled phone field with an empty code field leaves the button disabled.
    boolean enabled =
        !ConfigManager.isEmpty(phoneInput) && !ConfigManager.isEmpty(codeInput);
    loginButton.setEnabled(enabled);
  }
}
