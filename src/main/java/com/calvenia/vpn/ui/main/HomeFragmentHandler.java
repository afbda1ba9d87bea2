/*
 * Handles banner clicks and the results of home-screen requests for a HomeFragment. A banner click
 * routes by its app or browser entry. For login-gated web pages it first fetches credentials, then
 * hands them to BrowserJumpConsumer kind 0 to open the page with a token. As a Consumer, kind
 * selects the role: 0 fills the banner with fetched banners, 2 mirrors the account refresh state
 * and 3 shows the lottery success dialog. Every other kind treats the value as a Throwable from
 * the lottery draw.
 */
package com.calvenia.vpn.ui.main;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.base.hall.activity.lottery.beans.DescBean;
import com.calvenia.datacenter.http.modules.base.hall.activity.lottery.beans.StartBean;
import com.calvenia.datacenter.http.modules.base.hall.beans.BannersV2Bean;
import com.calvenia.datacenter.http.modules.base.user.passport.h5.beans.CredentialsBean;
import com.calvenia.datacenter.manager.AccountManager;
import com.calvenia.datacenter.manager.LotteryManager;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.dialog.LotteryCompletedDialog;
import com.calvenia.vpn.ui.dialog.LotteryNotDuringDialog;
import com.calvenia.vpn.ui.dialog.LotterySuccessDialog;
import com.calvenia.vpn.ui.invite.controller.InviteActionDispatcher;
import com.uber.autodispose.SingleSubscribeProxy;
import com.youth.banner.listener.OnBannerListener;

import callbacks.ToastErrorConsumer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.Objects;

public final class HomeFragmentHandler implements Consumer, OnBannerListener {
    public final int kind;
    public final HomeFragment fragment;

    public HomeFragmentHandler(HomeFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void OnBannerClick(Object obj, int i) {
        BannersV2Bean.BannerBean bannerBean = (BannersV2Bean.BannerBean) obj;
        // When an app entry is present the browser entry is never looked at, and a jump path other
        // than shop or invite does nothing.
        if (bannerBean.getApp() != null) {
            if (Objects.equals(bannerBean.getApp().getJump_path(), "shop")) {
                RouterImpl.getInstance().openShop();
                return;
            }
            if (Objects.equals(bannerBean.getApp().getJump_path(), "invite")) {
                RouterImpl.getInstance().openInvite();
                return;
            }
        } else {
            BannersV2Bean.BannerBean.BrowserBean browser = bannerBean.getBrowser();
            if (browser != null) {
                // A browser entry with jump type 0 opens in-app. It needs a token only when it
                // asks for login and the verify repository is initialized; otherwise it opens
                // directly in the web view below.
                if (browser.getJump_type() == 0 && browser.isNeed_login() && VerifyRepository.getInstance().initialized) {
                    // Fetch a login token and append it to the page address before opening it
                    VPNRepository.getInstance();
                    Single observeOn = ConfigManager.wrapRequest(new HttpBuilder("/api/user/passport/h5/credentials")
                            .request(CredentialsBean.class)).observeOn(AndroidSchedulers.mainThread());
                    SingleSubscribeProxy proxy = (SingleSubscribeProxy) ConfigManager.bindToLifecycle(fragment.getLifecycle(),
                            Lifecycle.Event.ON_DESTROY, observeOn);
                    BrowserJumpConsumer jumpConsumer = new BrowserJumpConsumer(browser, 0);
                    IToast toast = CentralHub.getService(IToast.class);
                    Objects.requireNonNull(toast);
                    // Request errors go to ToastErrorConsumer, so a failed credentials fetch never
                    // opens the page.
                    proxy.subscribe(jumpConsumer, new ToastErrorConsumer(toast, 13));
                    return;
                }
                if (browser.getJump_type() == 0) {
                    RouterImpl.getInstance().openWebView(browser.getJump_path(), null);
                    return;
                }
                // Any jump type other than 0, for example 1, opens the path in the external
                // browser instead of the in-app web view.
                RouterImpl.getInstance().openBrowser(browser.getJump_path());
            }
        }
    }

    @Override
    public void accept(Object obj) {
        switch (kind) {
            case 0: {
                BannersV2Bean bannersBean = (BannersV2Bean) obj;
                HomeFragment homeFragment = fragment;
                homeFragment.banner.setDatas(bannersBean.getBanners());
                // Called after the new data is set, so the visibility update sees the new banner
                // list.
                homeFragment.updateBannerVisibility();
                return;
            }
            case 2: {
                VPNRepository.getInstance();
                boolean refreshing = AccountManager.getInstance().refreshing;
                // The accepted value is ignored; the fragment takes the current refreshing flag
                // from AccountManager.
                fragment.setRefreshing(refreshing);
                return;
            }
            case 3: {
                StartBean startBean = (StartBean) obj;
                VPNRepository.getInstance();
                DescBean descBean = LotteryManager.getInstance().desc;
                // The dialog shows the draw's own description plus the cached lottery description,
                // which is checked for null because it may never have been loaded.
                LotterySuccessDialog dialog = new LotterySuccessDialog(fragment.requireActivity(), startBean.getDesc(),
                        descBean == null ? "" : descBean.getDesc());
                dialog.listener = new InviteActionDispatcher(3);
                dialog.show();
                return;
            }
            default: {
                // Kind 4 ends here, and so does kind 1, so the value must be a Throwable.
                Throwable throwable = (Throwable) obj;
                if (throwable instanceof ApiException) {
                    int code = ((ApiException) throwable).code;
                    Fragment target = fragment;
                    String empty = "";
                    // 108: lottery not running, 109: lottery already completed
                    if (code == 108) {
                        VPNRepository.getInstance();
                        DescBean descBean = LotteryManager.getInstance().desc;
                        LotteryNotDuringDialog dialog = new LotteryNotDuringDialog(target.requireActivity(),
                                descBean != null ? descBean.getDesc() : empty);
                        dialog.listener = new InviteActionDispatcher(4);
                        dialog.show();
                        return;
                    }
                    if (code == 109) {
                        VPNRepository.getInstance();
                        DescBean descBean = LotteryManager.getInstance().desc;
                        LotteryCompletedDialog dialog = new LotteryCompletedDialog(target.requireActivity(),
                                descBean != null ? descBean.getDesc() : empty);
                        dialog.listener = new InviteActionDispatcher(5);
                        dialog.show();
                        return;
                    }
                }
                // Non-API errors, and API codes other than 108 and 109, fall through to a generic
                // error toast.
                CentralHub.getService(IToast.class).showError(throwable);
                return;
            }
        }
    }
}
