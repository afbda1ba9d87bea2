/*
 * Carries out the RxJava steps of a login attempt for LoginActivity. Request results are observed
 * on the main thread, each subscription goes through ConfigManager.bindToLifecycle with the
 * activity's lifecycle, and every path ends in finishWithResult, cancelLogin, a toast or a jump to
 * RegisterByThirdActivity. When a login fails with ApiException code 107, the attached
 * NotRegisterBean token either opens the registration screen through registerLauncher, whose
 * result returns to onActivityResult, or goes straight to VerifyRepository as a registration
 * request. Each next step gets a new handler instance, so one object never changes its action.
 */
package com.calvenia.vpn.ui.login;

import callbacks.ToastErrorConsumer;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.Lifecycle;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.core.Optional;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.beans.NotRegisterBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.datacenter.repository.LoginRequestSource;
import com.calvenia.datacenter.repository.LoginCallable;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.RegisterByThirdActivity;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

/**
 * `action` selects the step in a login chain. 12 and 8 start requests. Their errors go to 1 and
 * 11, which, like 3, handle code 107. Cases 4, 5 and 6 finish with success. Case 10 and the
 * default case 14 finish with false.
 */
public final class LoginResultHandler
    implements ActivityResultCallback, Consumer, CommonNavView.Listener {
  /**
   * Fixed per instance; accept switches on it, while onActivityResult and onBack ignore it.
   */
  public final int action;
  /**
   * Every step reads the launcher and lifecycle from this activity and ends it through
   * finishWithResult or cancelLogin.
   */
  public final LoginActivity activity;

  public LoginResultHandler(LoginActivity loginActivity, int action) {
    this.action = action;
    this.activity = loginActivity;
  }

  @Override
  public void onActivityResult(Object obj) {
    // Any other result code, such as RESULT_CANCELED, leaves the login screen open.
    ActivityResult activityResult = (ActivityResult) obj;
    this.activity.getClass();
    if (activityResult.getResultCode() == Activity.RESULT_OK) {
      this.activity.finishWithResult(true);
    }
  }

  @Override // io.reactivex.functions.Consumer
  public void accept(Object obj) {
    switch (this.action) {
      case 1: {
        Throwable throwable = (Throwable) obj;
        // Code 107 carries a NotRegisterBean in data; the cast throws ClassCastException for any
        // other type.
        if ((throwable instanceof ApiException)
            && ((ApiException) throwable).code == 107) {
          NotRegisterBean notRegisterBean =
              (NotRegisterBean) ((ApiException) throwable)
                  .data;
          ConfigBean configBean =
              ApiConfigProxy.getInstance()
                  .config;
          // The registration screen opens when invites are not skipped or are forced. For example,
          // skip=true with force=false registers directly below, skip=true with force=true opens
          // the screen, and a null config always registers directly.
          if (configBean != null
              && (!configBean.isIs_skip_third_register_invite() || configBean.isIs_invite_force())) {
            RouterImpl router = RouterImpl.getInstance();
            String token = notRegisterBean.getToken();
            // Passing registerLauncher sends the screen's result to onActivityResult, which
            // finishes the login on RESULT_OK.
            ActivityResultLauncher<Intent> launcher = this.activity.registerLauncher;
            router.getClass();
            Intent intent =
                new Intent(Utils.getApp(), RegisterByThirdActivity.class);
            intent.putExtras(RegisterByThirdActivity.createGoogleArgs(token));
            router.startActivity(
                ActivityUtils.getTopActivity(), intent, launcher);
            return;
          }
          VerifyRepository repository =
              VerifyRepository.getInstance();
          // Direct registration with the token and request type 3, observed on the main thread
          // because the next step acts on the activity.
          Single single =
              ConfigManager.wrapRequest(
                      repository.taskManager.execute(
                          new LoginRequestSource(
                              repository,
                              notRegisterBean.getToken(), null, 3)))
                  .observeOn(AndroidSchedulers.mainThread());
          // ON_DESTROY is the event handed to bindToLifecycle. The success step 6 and a toast-only
          // error consumer are subscribed through the AutoDispose proxy it returns.
          Lifecycle.Event event =
              Lifecycle.Event.ON_DESTROY;
          ((SingleSubscribeProxy)
                  ConfigManager.bindToLifecycle(this.activity.getLifecycle(), event, single)).subscribe(
              new LoginResultHandler(
                  this.activity, 6),
              new ToastErrorConsumer(
                  CentralHub.getService(IToast.class), 13));
          return;
        }
        // Any other failure, including an ApiException with a different code, is only toasted, and
        // the activity stays open.
        CentralHub.getService(IToast.class).showError(throwable);
        return;
      }
      case 2: {
        // The Optional value is not read; every success at this step ends with false.
        Optional optional = (Optional) obj;
        this.activity.finishWithResult(false);
        return;
      }
      case 3: {
        Throwable throwable = (Throwable) obj;
        if ((throwable instanceof ApiException)
            && ((ApiException) throwable).code == 107) {
          NotRegisterBean notRegisterBean =
              (NotRegisterBean) ((ApiException) throwable)
                  .data;
          ConfigBean configBean =
              ApiConfigProxy.getInstance()
                  .config;
          if (configBean != null
              && (!configBean.isIs_skip_third_register_invite() || configBean.isIs_invite_force())) {
            RouterImpl router = RouterImpl.getInstance();
            String token = notRegisterBean.getToken();
            ActivityResultLauncher<Intent> launcher = this.activity.registerLauncher;
            router.getClass();
            Intent intent =
                new Intent(Utils.getApp(), RegisterByThirdActivity.class);
            // Cases 1, 3 and 11 differ only in the argument builder (Google, phone code, one-tap)
            // and in the request type and success step.
            intent.putExtras(RegisterByThirdActivity.createPhoneCodeArgs(token));
            router.startActivity(
                ActivityUtils.getTopActivity(), intent, launcher);
            return;
          }
          VerifyRepository repository =
              VerifyRepository.getInstance();
          Single single =
              ConfigManager.wrapRequest(
                      repository.taskManager.execute(
                          new LoginRequestSource(
                              repository,
                              notRegisterBean.getToken(),
                              null, 0))).observeOn(AndroidSchedulers.mainThread());
          Lifecycle.Event event =
              Lifecycle.Event.ON_DESTROY;
          ((SingleSubscribeProxy)
                  ConfigManager.bindToLifecycle(this.activity.getLifecycle(), event, single)).subscribe(
              new LoginResultHandler(
                  this.activity, 5),
              new ToastErrorConsumer(
                  CentralHub.getService(IToast.class), 13));
          return;
        }
        CentralHub.getService(IToast.class).showError(throwable);
        return;
      }
      case 4: {
        Optional optional = (Optional) obj;
        this.activity.finishWithResult(true);
        return;
      }
      case 5: {
        Optional optional = (Optional) obj;
        this.activity.finishWithResult(true);
        return;
      }
      case 6: {
        Optional optional = (Optional) obj;
        this.activity.finishWithResult(true);
        return;
      }
      case 8: {
        // The string from the previous step goes into a LoginCallable of type 1. Success goes to
        // step 10, which finishes with false, and errors go to step 11, which handles code 107.
        String str = (String) obj;
        VerifyRepository repository =
            VerifyRepository.getInstance();
        Single single =
            ConfigManager.wrapRequest(
                repository.taskManager.execute(
                    new LoginCallable(repository, str, 1))).observeOn(AndroidSchedulers.mainThread());
        Lifecycle.Event event =
            Lifecycle.Event.ON_DESTROY;
        ((SingleSubscribeProxy)
                ConfigManager.bindToLifecycle(this.activity.getLifecycle(), event, single)).subscribe(
            new LoginResultHandler(this.activity, 10),
            new LoginResultHandler(this.activity, 11));
        return;
      }
      case 9: {
        Optional optional = (Optional) obj;
        this.activity.finishWithResult(false);
        return;
      }
      case 10: {
        Optional optional = (Optional) obj;
        this.activity.finishWithResult(false);
        return;
      }
      case 11: {
        Throwable throwable = (Throwable) obj;
        if ((throwable instanceof ApiException)
            && ((ApiException) throwable).code == 107) {
          NotRegisterBean notRegisterBean =
              (NotRegisterBean) ((ApiException) throwable)
                  .data;
          ConfigBean configBean =
              ApiConfigProxy.getInstance()
                  .config;
          if (configBean != null
              && (!configBean.isIs_skip_third_register_invite() || configBean.isIs_invite_force())) {
            RouterImpl router = RouterImpl.getInstance();
            String token = notRegisterBean.getToken();
            ActivityResultLauncher<Intent> launcher = this.activity.registerLauncher;
            router.getClass();
            Intent intent =
                new Intent(Utils.getApp(), RegisterByThirdActivity.class);
            intent.putExtras(RegisterByThirdActivity.createDypnsArgs(token));
            router.startActivity(
                ActivityUtils.getTopActivity(), intent, launcher);
            return;
          }
          VerifyRepository repository =
              VerifyRepository.getInstance();
          // Registration with request type 1; success goes to step 4.
          Single single =
              ConfigManager.wrapRequest(
                      repository.taskManager.execute(
                          new LoginRequestSource(
                              repository,
                              notRegisterBean.getToken(),
                              null, 1))).observeOn(AndroidSchedulers.mainThread());
          Lifecycle.Event event =
              Lifecycle.Event.ON_DESTROY;
          ((SingleSubscribeProxy)
                  ConfigManager.bindToLifecycle(this.activity.getLifecycle(), event, single)).subscribe(
              new LoginResultHandler(
                  this.activity, 4),
              new ToastErrorConsumer(
                  CentralHub.getService(IToast.class), 13));
          return;
        }
        CentralHub.getService(IToast.class).showError(throwable);
        return;
      }
      case 12: {
        // Same as case 8, but with type 0, success going to the default step and errors going to
        // case 1.
        String str = (String) obj;
        VerifyRepository repository =
            VerifyRepository.getInstance();
        Single single =
            ConfigManager.wrapRequest(
                repository.taskManager.execute(
                    new LoginCallable(repository, str, 0))).observeOn(AndroidSchedulers.mainThread());
        Lifecycle.Event event =
            Lifecycle.Event.ON_DESTROY;
        ((SingleSubscribeProxy)
                ConfigManager.bindToLifecycle(this.activity.getLifecycle(), event, single)).subscribe(
            new LoginResultHandler(this.activity, 14),
            new LoginResultHandler(this.activity, 1));
        return;
      }
      default: {
        // Reached by step 14 from case 12 and by any code without a case; it ends the login with
        // false.
        Optional optional = (Optional) obj;
        this.activity.finishWithResult(false);
        return;
      }
    }
  }

  /**
   * Called through the CommonNavView listener set with action 7; it behaves the same as a back
   * press.
   */
  @Override
  public void onBack() {
    this.activity.cancelLogin();
  }
}
