/*
 * Runs one fragment action chosen by kind and ignores the value it is invoked with. Kinds 0 to 2
 * expect a MineFragment and either open the exchange dialog, open the bind dialog or request
 * quick-login info. Any other kind expects a HomeFragment and starts a lottery draw whose result
 * goes to HomeFragmentHandler kind 3 and whose error goes to kind 4. Network results are observed
 * on the main thread and bound to the fragment lifecycle up to ON_DESTROY.
 */
package com.calvenia.vpn.ui.main;

import android.text.TextUtils;

import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.hall.activity.lottery.beans.StartBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.QuickLoginInfoBean;
import com.calvenia.datacenter.manager.LotteryCallback;
import com.calvenia.datacenter.manager.LotteryManager;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.repository.SelfRepository;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.uikit.fragment.BaseFragment;
import com.calvenia.uikit.util.LoadingSingleTransformer;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.dialog.BindDialog;
import com.calvenia.vpn.ui.dialog.ExchangeDialog;
import com.calvenia.vpn.ui.invite.controller.InviteActionDispatcher;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import callbacks.ToastErrorConsumer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Objects;

import java.util.HashMap;

public final class FragmentActionConsumer implements Consumer {
    public final int kind;
    public final BaseFragment fragment;

    public FragmentActionConsumer(BaseFragment baseFragment, int i) {
        this.kind = i;
        this.fragment = baseFragment;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0: {
                // The cast requires that kinds 0 to 2 are only built with a MineFragment; any
                // other fragment throws ClassCastException.
                Fragment mineFragment = (MineFragment) this.fragment;
                new ExchangeDialog(mineFragment.requireActivity()).show();
                return;
            }
            case 1: {
                Fragment mineFragment = (MineFragment) this.fragment;
                SelfRepository.getInstance();
                InfoBean infoBean = SelfInfoProxy.getInstance().userInfo;
                // A missing user info counts as not bound, so the bind dialog still opens; only a
                // loaded, already-bound profile gets the toast instead.
                if (infoBean != null && infoBean.isIs_bind_parent()) {
                    CentralHub.getService(IToast.class).showStringRes(R.string.app_mine_already_bound);
                } else {
                    new BindDialog(mineFragment.requireActivity()).show();
                }
                return;
            }
            case 2: {
                Fragment mineFragment = (MineFragment) this.fragment;
                VPNRepository.getInstance();
                HashMap params = new HashMap<>();
                if (!TextUtils.isEmpty("")) {
                    params.put("redirect", "");
                }
                HttpBuilder httpBuilder = new HttpBuilder("/api/user/passport/quickLoginInfo");
                httpBuilder.params = params;
                // The request is wrapped by ConfigManager and switched to the main thread before
                // lifecycle binding, so both the success and error consumers run on the UI thread.
                Single observeOn = ConfigManager.wrapRequest(httpBuilder.request(QuickLoginInfoBean.class))
                        .observeOn(AndroidSchedulers.mainThread());
                SingleSubscribeProxy proxy = (SingleSubscribeProxy) ConfigManager.bindToLifecycle(mineFragment.getLifecycle(),
                        Lifecycle.Event.ON_DESTROY, observeOn);
                InviteActionDispatcher dispatcher = new InviteActionDispatcher(13);
                IToast toast = CentralHub.getService(IToast.class);
                // Fails fast with NullPointerException before anything is subscribed if no IToast
                // service is registered.
                Objects.requireNonNull(toast);
                proxy.subscribe(dispatcher, new ToastErrorConsumer(toast, 13));
                return;
            }
            default: {
                // Every kind other than 0 to 2 lands here, so the fragment must be a HomeFragment.
                HomeFragment homeFragment = (HomeFragment) this.fragment;
                VPNRepository.getInstance();
                LotteryManager lotteryManager = LotteryManager.getInstance();
                // observeOn comes before map, so LotteryCallback runs on the main thread. The
                // loading transformer wraps the mapped Single, and results are switched to the
                // main thread again for the handlers.
                Single observeOn = new HttpBuilder("/api/hall/activity/lottery/start").request(StartBean.class)
                        .observeOn(AndroidSchedulers.mainThread());
                LotteryCallback callback = new LotteryCallback(lotteryManager);
                Single mapped = observeOn.map(callback);
                Single loading = new LoadingSingleTransformer<>().apply(mapped).observeOn(AndroidSchedulers.mainThread());
                ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(homeFragment.getLifecycle(), Lifecycle.Event.ON_DESTROY, loading))
                        .subscribe(new HomeFragmentHandler(homeFragment, 3), new HomeFragmentHandler(homeFragment, 4));
                return;
            }
        }
    }
}
