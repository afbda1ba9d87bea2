package com.calvenia.vpn.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.j;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;

import com.calvenia.datacenter.manager.AccountManager;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.uikit.activity.BaseActivity;
import com.jsclient.glimmer.R;

import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.operators.single.SingleCreate;
import io.reactivex.internal.operators.single.SingleSubscribeOn;

import java.util.ArrayList;
import java.util.LinkedList;

public class MainActivity
    extends BaseActivity
    implements MineFragment.Listener {

  /**
   * The key is prefixed with the class name so it cannot collide with extras from other screens.
   */
  public static final String EXTRA_REFRESH_ACCOUNT =
      j.o(MainActivity.class.getName(),".refreshAccount");

  public DrawerLayout drawerLayout;
  public boolean shouldRefreshAccount;
  public FragmentContainerView fragmentContainer;
  public final LinkedList pendingEmitters = new LinkedList();

  // 布局
  @Override
  public final int getLayoutId() {
    return R.layout.app_activity_main;
  }

  // 读取传递参数
  @Override
  public final boolean readIntentExtras(final Bundle bundle) {
    if (!super.readIntentExtras(bundle)) {
      return false;
    }

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // A missing key reads as false, so no refresh happens.
      shouldRefreshAccount = extras.getBoolean(EXTRA_REFRESH_ACCOUNT);
    }

    return true;
  }

  // 通知观察者
  @Override
  public final void onPostCreateReady() {
    notifyPendingEmitters();
  }

  @Override
  public final void initViews(Bundle savedInstanceState) {
    super.initViews(savedInstanceState);
    drawerLayout = (DrawerLayout) findViewById(R.id.dl_main);
    fragmentContainer =
        (FragmentContainerView) findViewById(R.id.fcv_home);

    // 返回键：抽屉展开时收起，否则将任务移到后台
    b().a(
        new OnBackPressedCallback(true) {
          @Override
          public final void b() {
            MainActivity mainActivity = MainActivity.this;
            // 8388611 is Gravity.START, the side the drawer sits on.
            View view = mainActivity.drawerLayout.d(8388611);
            boolean openState = (view != null) ? DrawerLayout.k(view) : false;

            if (openState) {
              DrawerLayout layout = mainActivity.drawerLayout;
              View drawerView = layout.d(8388611);
              // The drawer is looked up again. If it is gone by now, this throws instead of
              // silently ignoring the back press.
              if (drawerView == null) {
                throw new IllegalArgumentException(
                    "No drawer view found with gravity " + DrawerLayout.h(8388611));
              }
              layout.b(drawerView, true);
            } else {
              // With the drawer closed, back sends the whole task to the background instead of
              // finishing this activity.
              mainActivity.moveTaskToBack(true);
            }
          }
        });

    // 添加抽屉监听器
    DrawerLayout layout = drawerLayout;
    DrawerLayout.SimpleDrawerListener drawerListener =
        new DrawerLayout.SimpleDrawerListener() {
          @Override
          public final void c(View view) {
            notifyPendingEmitters();
          }
        };
    // The listener list is created lazily, so it must exist before the listener is added.
    if (layout.K == null) {
      layout.K = new ArrayList();
    }
    layout.K.add(drawerListener);

    ((HomeFragment) fragmentContainer.getFragment()).drawerHost = new MainDrawerOpener(this);

    HomeFragment homeFragment = (HomeFragment) fragmentContainer.getFragment();
    if (shouldRefreshAccount) {
      // 刷新账户
      shouldRefreshAccount = false;
      VPNRepository.getInstance();
      AccountManager.getInstance().loadAccount();
      VPNRepository.getInstance();
      homeFragment.setRefreshing(AccountManager.getInstance().account);
    }
  }

  // 公用 移除观察者 通知回调
  public final void notifyPendingEmitters() {
    LinkedList emitters = this.pendingEmitters;
    // Each pending emitter receives TRUE exactly once. The list is copied and cleared before
    // emitting, so an emitter added during onSuccess waits for the next call and the loop never
    // iterates a list that is changing.
    if (!emitters.isEmpty()) {
      int i = 0;
      ArrayList tempList = new ArrayList(emitters);

      emitters.clear();

      int size = tempList.size();
      while (i < size) {
        Object item = tempList.get(i);
        i++;
        ((SingleEmitter) item).onSuccess(Boolean.TRUE);
      }
    }
  }

  // 接收新的Intent
  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without this, getIntent would keep returning the original launch intent and the new extras
    // would be missed.
    setIntent(intent);

    // 刷新用户信息
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // Unlike readIntentExtras, this only acts when the new intent carries extras.
      shouldRefreshAccount = bundle.getBoolean(EXTRA_REFRESH_ACCOUNT);

      HomeFragment homeFragment = (HomeFragment) fragmentContainer.getFragment();
      if (shouldRefreshAccount) {
        // 刷新账户
        shouldRefreshAccount = false;
        VPNRepository.getInstance();
        AccountManager.getInstance().loadAccount();
        VPNRepository.getInstance();
        homeFragment.setRefreshing(AccountManager.getInstance().account);
      }
    }
  }

  @Override
  public final SingleSubscribeOn prepareRequest() {
    MainDrawerOpener mainDrawerOpener = new MainDrawerOpener(this);
    return new SingleCreate(mainDrawerOpener)
        .h(AndroidSchedulers.a());
  }
}
