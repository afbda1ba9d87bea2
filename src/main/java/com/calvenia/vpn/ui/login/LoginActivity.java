/*
 * Login screen built from a top login controller and a bottom controller, both made from the
 * cached API config and the current user info. It rebuilds them whenever an ApiConfigChangedEvent
 * arrives on the common event bus. Ending the screen also ends the attempt for everyone waiting in
 * LoginManager: cancelLogin fails each pending SingleEmitter, and finishWithResult completes each
 * one with 1 or 0. Both reset inProgress and clear the list before finishing. Callbacks are
 * LoginResultHandler objects whose action code picks the step, and the bus registration made in
 * initViews is undone in onRelease.
 */
package com.calvenia.vpn.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvenia.datacenter.event.ApiConfigChangedEvent;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.datacenter.repository.SelfRepository;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.vpn.manager.LoginManager;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.calvenia.vpn.ui.login.controller.bottom.BottomController;
import com.calvenia.vpn.ui.login.controller.top.BaseTopController;
import com.calvenia.vpn.ui.login.controller.top.NoneTopController;
import com.calvenia.vpn.ui.login.controller.top.TopControllerFactory;
import com.jsclient.glimmer.R;

import io.reactivex.SingleEmitter;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity
    extends BaseActivity
    implements BaseTopController.Listener,
        BottomController.Listener {

  public CommonNavView navView;

  public ConstraintLayout topLoginLayout;

  public TextView otherText;

  public LinearLayout bottomLoginLayout;

  public BaseTopController topController;

  /**
   * Created in a field initializer so it exists before the activity reaches STARTED, which
   * registerForActivityResult requires. Results go to LoginResultHandler, whose onActivityResult
   * ignores its action (0 here) and finishes with success only on RESULT_OK.
   */
  public final ActivityResultLauncher<Intent> registerLauncher =
          registerForActivityResult(
              new ActivityResultContracts.StartActivityForResult(),
              new LoginResultHandler(this, 0));

  @Override
  public final int getNaviViewId() {
    return R.id.vw_navi;
  }

  @Override // com.calvenia.uikit.activity.BaseActivity
  public final int getLayoutId() {
    return R.layout.app_activity_login;
  }

  @Override
  public final int getStatusViewId() {
    return R.id.vw_status;
  }

  @Override
  public final void onRelease() {
    // Undoes the register call at the end of initViews; without it the bus would keep this
    // finished activity as a subscriber.
    CommonRepository.getInstance().getEventBus().unregister(this);
  }

  @Override
  public final void initViews(Bundle bundle) {
    super.initViews(bundle);
    this.navView = (CommonNavView) findViewById(R.id.cnv_nav);
    this.topLoginLayout =
            (ConstraintLayout) findViewById(R.id.cl_top_login);
    this.otherText = (TextView) findViewById(R.id.tv_other);
    this.bottomLoginLayout =
            (LinearLayout) findViewById(R.id.ll_bottom_login);
    // Action 7 is used only for its onBack, which calls cancelLogin.
    this.navView.setListener(new LoginResultHandler(this, 7));
    // Back presses also go through cancelLogin, so pending emitters receive the cancel error
    // instead of waiting forever.
    getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
      @Override
      public final void handleOnBackPressed() {
        cancelLogin();
      }
    });
    CommonRepository.getInstance()
        .getClass();
    // The first layout uses the config already held by ApiConfigProxy; later values arrive through
    // onApiConfigChanged.
    ConfigBean configBean =
            ApiConfigProxy.getInstance().config;
    SelfRepository.getInstance()
        .getClass();
    updateControllers(
        configBean, SelfInfoProxy.getInstance().userInfo);
    // From here until onRelease, each ApiConfigChangedEvent rebuilds both controllers on the main
    // thread.
    CommonRepository.getInstance()
        .getEventBus()
        .register(this);
  }

  public final void cancelLogin() {
    // The error is built with code -1 and the canceled-login text.
    ApiException apiException =
        new ApiException(getString(R.string.app_login_canceled), -1, null);
    LoginManager manager =
            LoginManager.getInstance();
    manager.inProgress = false;
    // The emitters are copied and the shared list is cleared before any onError runs. Callbacks
    // that touch pendingEmitters therefore cannot break this iteration.
    ArrayList pending =
            new ArrayList(manager.pendingEmitters);
    manager.pendingEmitters.clear();
    Iterator it = pending.iterator();
    while (it.hasNext()) {
      ((SingleEmitter) it.next()).onError(apiException);
    }
    // The caller sees RESULT_CANCELED here, whereas finishWithResult always reports RESULT_OK.
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Emitters receive 1 when success is true and 0 otherwise. The activity result is OK in both
   * cases.
   */
  public final void finishWithResult(boolean success) {
    if (success) {
      LoginManager manager =
          LoginManager.getInstance();
      manager.inProgress = false;
      // Same copy-then-clear order as cancelLogin; each waiting emitter completes once with 1.
      ArrayList pending =
          new ArrayList(manager.pendingEmitters);
      manager.pendingEmitters.clear();
      Iterator it =
          pending.iterator();
      while (it.hasNext()) {
        ((SingleEmitter) it.next()).onSuccess(1);
      }
    } else {
      LoginManager manager =
          LoginManager.getInstance();
      manager.inProgress = false;
      // Same copy-then-clear order; each waiting emitter completes once with 0.
      ArrayList pending =
          new ArrayList(manager.pendingEmitters);
      manager.pendingEmitters.clear();
      Iterator it =
          pending.iterator();
      while (it.hasNext()) {
        ((SingleEmitter) it.next()).onSuccess(0);
      }
    }
    setResult(RESULT_OK);
    finish();
  }

  /**
   * The previous top controller is passed to the factory.
   */
  public final void updateControllers(ConfigBean configBean, InfoBean infoBean) {
    // The top controller is built first because the layout choice below depends on its type; the
    // bottom controller is built anew on every call.
    this.topController =
        TopControllerFactory.create(
            this, this, configBean, infoBean, this.topController);
    BottomController bottomController =
        new BottomController(this, this, configBean, infoBean);
    // There are three layouts. A NoneTopController shows only the bottom area. A real top
    // controller with an empty bottom controller shows only the top. Otherwise the top, otherText
    // and the bottom all show.
    if (this.topController instanceof NoneTopController) {
      this.topLoginLayout.setVisibility(View.GONE);
      this.otherText.setVisibility(View.GONE);
      this.bottomLoginLayout.setVisibility(View.VISIBLE);
      return;
    }
    this.topLoginLayout.setVisibility(View.VISIBLE);
    if (bottomController.isEmpty) {
      this.otherText.setVisibility(View.GONE);
      this.bottomLoginLayout.setVisibility(View.GONE);
      return;
    }
    this.otherText.setVisibility(View.VISIBLE);
    this.bottomLoginLayout.setVisibility(View.VISIBLE);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onApiConfigChanged(ApiConfigChangedEvent apiConfigChangedEvent) {
    // User info is read again from SelfInfoProxy on each event, so the rebuild pairs the new
    // config with the current user.
    ConfigBean configBean = apiConfigChangedEvent.config;
    SelfRepository.getInstance()
        .getClass();
    updateControllers(
        configBean, SelfInfoProxy.getInstance().userInfo);
  }
}
