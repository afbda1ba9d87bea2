/*
 * Hosts the main screen: a DrawerLayout around a HomeFragment container, where back presses close
 * the drawer or send the task to the background. SingleEmitters queued in pendingEmitters are
 * completed with TRUE whenever the drawer closes or onRelease runs. prepareRequest builds a Single
 * whose source is a MainDrawerOpener, subscribed on the main thread. An account refresh starts
 * when the launching or a new Intent carries EXTRA_REFRESH_ACCOUNT set to true.
 */
package com.calvenia.vpn.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;

import com.calvenia.datacenter.manager.AccountManager;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.uikit.activity.BaseActivity;
import com.jsclient.glimmer.R;

import io.reactivex.Single;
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
   * Prefixed with the class name, which gives the key
   * "com.calvenia.vpn.ui.main.MainActivity.refreshAccount".
   */
  public static final String EXTRA_REFRESH_ACCOUNT =
      MainActivity.class.getName() + ".refreshAccount";

  public DrawerLayout drawerLayout;
  public boolean shouldRefreshAccount;
  public FragmentContainerView fragmentContainer;
  /**
   * Emitters waiting for the drawer-closed signal; notifyPendingEmitters drains and clears them.
   */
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
      // An absent extra reads as false, so no refresh is requested.
      shouldRefreshAccount = extras.getBoolean(EXTRA_REFRESH_ACCOUNT);
    }

    return true;
  }

  // 通知观察者
  @Override
  public final void onRelease() {
    notifyPendingEmitters();
  }

  @Override
  public final void initViews(Bundle savedInstanceState) {
    super.initViews(savedInstanceState);
    drawerLayout = (DrawerLayout) findViewById(R.id.dl_main);
    fragmentContainer =
        (FragmentContainerView) findViewById(R.id.fcv_home);

    // 返回键：抽屉展开时收起，否则将任务移到后台
    getOnBackPressedDispatcher().addCallback(
        new OnBackPressedCallback(true) {
          @Override
          public final void handleOnBackPressed() {
            MainActivity mainActivity = MainActivity.this;
            // GravityCompat.START (8388611) is the side the drawer sits on.
            boolean openState = mainActivity.drawerLayout.isDrawerOpen(GravityCompat.START);

            if (openState) {
              DrawerLayout layout = mainActivity.drawerLayout;
              // The drawer is looked up again. If it is gone by now, closeDrawer throws
              // IllegalArgumentException instead of silently ignoring the back press.
              layout.closeDrawer(GravityCompat.START, true);
            } else {
              // Moving the task back keeps this activity alive instead of finishing it.
              mainActivity.moveTaskToBack(true);
            }
          }
        });

    // 添加抽屉监听器
    DrawerLayout layout = drawerLayout;
    DrawerLayout.SimpleDrawerListener drawerListener =
        new DrawerLayout.SimpleDrawerListener() {
          @Override
          public final void onDrawerClosed(View view) {
            notifyPendingEmitters();
          }
        };
    // addDrawerListener creates the listener list lazily.
    layout.addDrawerListener(drawerListener);

    ((HomeFragment) fragmentContainer.getFragment()).drawerHost = new MainDrawerOpener(this);

    HomeFragment homeFragment = (HomeFragment) fragmentContainer.getFragment();
    if (shouldRefreshAccount) {
      // 刷新账户
      shouldRefreshAccount = false;
      VPNRepository.getInstance();
      AccountManager.getInstance().refreshAccountInfo();
      VPNRepository.getInstance();
      homeFragment.setRefreshing(AccountManager.getInstance().refreshing);
    }
  }

  // 公用 移除观察者 通知回调
  public final void notifyPendingEmitters() {
    LinkedList emitters = this.pendingEmitters;
    if (!emitters.isEmpty()) {
      int i = 0;
      // The emitters are copied and the list cleared before any onSuccess call. An emitter queued
      // from inside a callback therefore waits for the next notification instead of being
      // completed now or disturbing this loop.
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
    // setIntent makes getIntent return the new Intent; without it the extras below would come from
    // the original launch Intent.
    setIntent(intent);

    // 刷新用户信息
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      shouldRefreshAccount = bundle.getBoolean(EXTRA_REFRESH_ACCOUNT);

      HomeFragment homeFragment = (HomeFragment) fragmentContainer.getFragment();
      if (shouldRefreshAccount) {
        // 刷新账户
        shouldRefreshAccount = false;
        VPNRepository.getInstance();
        AccountManager.getInstance().refreshAccountInfo();
        VPNRepository.getInstance();
        homeFragment.setRefreshing(AccountManager.getInstance().refreshing);
      }
    }
  }

  @Override
  public final Single<Boolean> prepareRequest() {
    MainDrawerOpener mainDrawerOpener = new MainDrawerOpener(this);
    // subscribeOn runs the opener's subscribe logic on the main thread, whatever thread
    // subscribes.
    return Single.<Boolean>create(mainDrawerOpener)
        .subscribeOn(AndroidSchedulers.mainThread());
  }
}
