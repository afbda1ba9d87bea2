/*
 * Dispatches a MineFragment UI action chosen by kind. Kinds 0 and 1 change the view directly, and
 * kinds 2 and 5 handle account switching. Kinds 3, 4 and any other kind go through
 * CheckLoginManager with a FragmentActionConsumer of kind 0, 2 or 1, scoped to the fragment
 * lifecycle until ON_DESTROY.
 */
package com.calvenia.vpn.ui.main;

import android.content.Intent;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.datacenter.http.modules.base.trans.shop.card.beans.ExchangeInfoBean;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.vpn.manager.CheckLoginManager;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.AccountActivity;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.functions.Consumer;

public final class MineFragmentConsumer implements Consumer {
    public final int kind;
    public final MineFragment fragment;

    public MineFragmentConsumer(MineFragment mineFragment, int i) {
        this.kind = i;
        this.fragment = mineFragment;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                // Only kind 0 uses the value, which must be an ExchangeInfoBean; GONE also frees
                // the layout's space.
                this.fragment.exchangeLayout.setVisibility(((ExchangeInfoBean) obj).isShow_exchange() ? View.VISIBLE : View.GONE);
                return;
            case 1:
                this.fragment.contentScroll.scrollTo(0, 0);
                return;
            case 2:
                // When the verify repository is initialized, account management opens as a new
                // activity on top of the current top activity; otherwise the fragment switches
                // account itself.
                if (VerifyRepository.getInstance().initialized) {
                    RouterImpl router = RouterImpl.getInstance();
                    Intent intent = new Intent(Utils.getApp(), AccountActivity.class);
                    router.startActivity(ActivityUtils.getTopActivity(), intent, null);
                } else {
                    this.fragment.switchAccount();
                }
                return;
            case 3: {
                CheckLoginManager manager = CheckLoginManager.getInstance();
                FragmentActionConsumer action = new FragmentActionConsumer(this.fragment, 0);
                // The exchange dialog action is handed to checkLogin rather than shown directly.
                manager.checkLogin(AndroidLifecycleScopeProvider.from(this.fragment.getLifecycle(), Lifecycle.Event.ON_DESTROY), action);
                return;
            }
            case 4: {
                CheckLoginManager manager = CheckLoginManager.getInstance();
                FragmentActionConsumer action = new FragmentActionConsumer(this.fragment, 2);
                manager.checkLogin(AndroidLifecycleScopeProvider.from(this.fragment.getLifecycle(), Lifecycle.Event.ON_DESTROY), action);
                return;
            }
            case 5:
                this.fragment.switchAccount();
                return;
            default: {
                // Every kind beyond 5 falls here and leads to the bind flow of
                // FragmentActionConsumer kind 1.
                CheckLoginManager manager = CheckLoginManager.getInstance();
                FragmentActionConsumer action = new FragmentActionConsumer(this.fragment, 1);
                manager.checkLogin(AndroidLifecycleScopeProvider.from(this.fragment.getLifecycle(), Lifecycle.Event.ON_DESTROY), action);
                return;
            }
        }
    }
}
