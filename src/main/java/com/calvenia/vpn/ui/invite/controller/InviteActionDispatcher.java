/*
 * Uses an int action code, fixed at construction, so that one class can serve several small
 * callback interfaces: RxJava Consumer and Function, dialog listeners, a Material corner-size
 * operator, a text-length counter and a Firebase version extractor. accept, onModeSelected and
 * extract branch on the code, while both apply methods and countLength behave the same for every
 * code. Error codes decide which Throwables reach the IToast service, and navigation codes open
 * screens or pages through the RouterImpl singleton. An instance never changes after construction,
 * so each object stands for one fixed behaviour.
 */
package com.calvenia.vpn.ui.invite.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Editable;

import androidx.annotation.RequiresApi;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.centralhub.services.permission.PermissionException;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.QuickLoginInfoBean;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.third.login.LoginException;
import com.calvenia.uikit.util.AlbumUtil;
import com.calvenia.uikit.util.SaveBitmapOnSubscribe;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.MessageActivity;
import com.calvenia.vpn.ui.SettingActivity;
import com.calvenia.vpn.ui.dialog.LotteryCompletedDialog;
import com.calvenia.vpn.ui.dialog.LotteryNotDuringDialog;
import com.calvenia.vpn.ui.dialog.LotterySuccessDialog;
import com.calvenia.vpn.ui.dialog.ProxyModeDialog;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.calvenia.vpn.ui.main.MineFragment;
import com.calvenia.vpn.ui.order.OrderActivity;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.ClampedCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.atomic.AtomicInteger;

public final class InviteActionDispatcher
    implements Consumer,
        Function,
        LotterySuccessDialog.Listener,
        LotteryNotDuringDialog.Listener,
        LotteryCompletedDialog.Listener,
        ProxyModeDialog.Listener,
        ShapeAppearanceModel.CornerSizeUnaryOperator,
        TextInputLayout.LengthCounter,
        LibraryVersionComponent.VersionExtractor<Context> {
  /**
   * Set once by a constructor. Codes without a case fall to each switch's default; for example,
   * any code other than 27 or 28 makes extract report the device type.
   */
  public final int action;

  /**
   * The code has to suit the interface the object is handed to. An error code such as 6 only works
   * as an RxJava error Consumer, because accept casts its argument to Throwable.
   */
  public InviteActionDispatcher(int i) {
    this.action = i;
  }

  /**
   * Only an AbsoluteCornerSize is wrapped by ClampedCornerSize.createFromCornerSize; relative or
   * other sizes come back as the same object.
   */
  @Override
  public CornerSize apply(CornerSize cornerSize) {
    if (!(cornerSize instanceof AbsoluteCornerSize)) {
      return cornerSize;
    }
    return ClampedCornerSize.createFromCornerSize((AbsoluteCornerSize) cornerSize);
  }

  /**
   * Error codes 0, 2, 6, 7 and 12 cast obj to Throwable and toast it, except for the one failure
   * each code stays silent on. Navigation codes ignore obj, except 13, which casts it to
   * QuickLoginInfoBean.
   */
  @Override
  public void accept(Object obj) {
    switch (action) {
      case 0: {
        Throwable throwable = (Throwable) obj;
        // A PermissionException is dropped with no toast; every other error is shown.
        if (!(throwable instanceof PermissionException)) {
          CentralHub.getService(IToast.class).showError(throwable);
          return;
        }
        return;
      }
      case 2: {
        Throwable throwable = (Throwable) obj;
        // Only a LoginException whose code is exactly 1 stays silent; a LoginException with code 2
        // still reaches the toast.
        if (!(throwable instanceof LoginException)
            || ((LoginException) throwable).code != 1) {
          CentralHub.getService(IToast.class).showError(throwable);
          return;
        }
        return;
      }
      case 6: {
        Throwable throwable = (Throwable) obj;
        // Silent only for ApiException code -4. Code -1, for example, is toasted here, although
        // codes 7 and 12 drop it.
        if (!(throwable instanceof ApiException)
            || ((ApiException) throwable).code != -4) {
          CentralHub.getService(IToast.class).showError(throwable);
          return;
        }
        return;
      }
      case 7: {
        Throwable throwable = (Throwable) obj;
        // Code -1 is also the code LoginActivity.cancelLogin gives its cancel error, so that
        // ApiException is not toasted here.
        if (!(throwable instanceof ApiException)
            || ((ApiException) throwable).code != -1) {
          CentralHub.getService(IToast.class).showError(throwable);
          return;
        }
        return;
      }
      case 9: {
        RouterImpl router = RouterImpl.getInstance();
        // getClass() throws NullPointerException if getInstance returned null, before any intent
        // is built; cases 11 and 15 do the same.
        router.getClass();
        // The intent is built with the application context, and the top activity from
        // ActivityUtils starts it. The null third argument means no result launcher, unlike
        // LoginResultHandler, which passes registerLauncher.
        router.startActivity(
            ActivityUtils.getTopActivity(),
            new Intent(Utils.getApp(), OrderActivity.class),
            null);
        return;
      }
      case 10:
        RouterImpl.getInstance().openCustomerService();
        return;
      case 11: {
        RouterImpl router = RouterImpl.getInstance();
        router.getClass();
        router.startActivity(
            ActivityUtils.getTopActivity(),
            new Intent(Utils.getApp(), MessageActivity.class),
            null);
        return;
      }
      case 12: {
        Throwable throwable = (Throwable) obj;
        if (!(throwable instanceof ApiException)
            || ((ApiException) throwable).code != -1) {
          CentralHub.getService(IToast.class).showError(throwable);
          return;
        }
        return;
      }
      case 13: {
        QuickLoginInfoBean quickLoginInfoBean =
                (QuickLoginInfoBean) obj;
        // Opens the URL carried by the bean; the cast throws ClassCastException if obj is not a
        // QuickLoginInfoBean.
        RouterImpl.getInstance().openBrowser(quickLoginInfoBean.getUrl());
        return;
      }
      case 14:
        RouterImpl.getInstance().openFeedback();
        return;
      case 15: {
        RouterImpl router = RouterImpl.getInstance();
        router.getClass();
        router.startActivity(
            ActivityUtils.getTopActivity(),
            new Intent(Utils.getApp(), SettingActivity.class),
            null);
        return;
      }
      case 16:
        RouterImpl.getInstance().openAccountPage();
        return;
      // Every code without its own case, such as 1, 3 or 8, opens the VIP page with false.
      default:
        RouterImpl.getInstance().openVip(false);
        return;
    }
  }

  /**
   * ProxyModeDialog.Listener (action 8, HomeFragment:836): the user picked the other proxy mode
   * ("rule" or "global"); it is stored and announced by VPNRepository. Other actions are never a
   * proxy-mode listener.
   */
  @Override
  public void onModeSelected(String mode) {
    if (action == 8) {
      VPNRepository.getInstance().setVpnMode(mode);
    }
  }

  /**
   * Static and independent of action. The field exists only from API level 31, so callers must
   * check Build.VERSION.SDK_INT before calling.
   */
  @RequiresApi(31)
  public static int getFontWeightAdjustment(Configuration configuration) {
    return configuration.fontWeightAdjustment;
  }

  /**
   * Ignores action. The bitmap and the JPEG format go into a SaveBitmapOnSubscribe. Single.create
   * defers that work until someone subscribes, and subscribeOn moves it onto the IO scheduler.
   */
  @Override
  public Object apply(Object obj) {
    Bitmap bitmap = (Bitmap) obj;
    Bitmap.CompressFormat compressFormat =
        Bitmap.CompressFormat.JPEG;
    AtomicInteger counter = AlbumUtil.counter;
    SaveBitmapOnSubscribe onSubscribe = new SaveBitmapOnSubscribe(compressFormat, bitmap);
    return Single.create(onSubscribe).subscribeOn(Schedulers.io());
  }

  /**
   * A null Editable counts as length 0 instead of throwing; otherwise the result is the Editable's
   * character count.
   */
  @Override
  public int countLength(Editable editable) {
    if (editable != null) {
      return editable.length();
    }
    return 0;
  }

  /**
   * Each branch returns an empty string rather than null when nothing applies.
   */
  @Override
  public String extract(Context context) {
    switch (action) {
      case 27:
        ApplicationInfo applicationInfo =
                context.getApplicationInfo();
        // A missing ApplicationInfo yields ""; otherwise the target SDK comes back as text, so 33
        // becomes "33".
        if (applicationInfo != null) {
          return String.valueOf(applicationInfo.targetSdkVersion);
        }
        return "";
      case 28: {
        // firebase-common's "android-installer" extractor: the installer package name with ' '
        // and '/' replaced by '_', or "" when there is none.
        String installer =
            context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installer != null) {
          return installer.replace(' ', '_').replace('/', '_');
        }
        return "";
      }
      default:
        int i = Build.VERSION.SDK_INT;
        String str = "";
        // The checks run in a fixed order and return at the first match, so a device reporting
        // both the television and the watch feature gives "tv".
        if (context
            .getPackageManager()
            .hasSystemFeature("android.hardware.type.television")) {
          return "tv";
        }
        if (context
            .getPackageManager()
            .hasSystemFeature("android.hardware.type.watch")) {
          return "watch";
        }
        if (context
            .getPackageManager()
            .hasSystemFeature("android.hardware.type.automotive")) {
          return "auto";
        }
        // The embedded feature is only queried from API 26. On API 25 or below, or when no feature
        // matches, the result stays "".
        if (i >= 26
            && context
                .getPackageManager()
                .hasSystemFeature("android.hardware.type.embedded")) {
          str = "embedded";
        }
        return str;
    }
  }

  /**
   * Selects action 16 whatever fragment is passed, so accept opens the account page.
   */
  public InviteActionDispatcher(MineFragment mineFragment) {
    this.action = 16;
  }
}
