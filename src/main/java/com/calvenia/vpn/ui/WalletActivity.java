/*
 * Loads the balance from the server every time the screen resumes and writes it into one label;
 * the row below opens BalanceDetailActivity. Each load is bound to the lifecycle until ON_PAUSE,
 * so leaving the screen drops a pending load and coming back starts a new one. Failures are
 * toasted and leave the previous text in place.
 */
package com.calvenia.vpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;

import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.core.utils.I18nUtil;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.account.beans.BalanceBean;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import callbacks.ToastErrorConsumer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The wallet: the balance (reloaded on every resume) and a row that opens the balance log.
 */
public class WalletActivity extends BaseActivity implements ThrottleClickListener {

    public CommonNavView navView;
    public TextView balanceText;
    public ConstraintLayout balanceDetailLayout;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_wallet;
    }

    @Override
    public final int getStatusViewId() {
        return R.id.vw_status;
    }

    @Override
    public final int getNaviViewId() {
        return R.id.vw_navi;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        navView = findViewById(R.id.cnv_nav);
        balanceText = findViewById(R.id.tv_balance);
        balanceDetailLayout = findViewById(R.id.cl_balance_detail);

        navView.setTitle(getString(R.string.app_wallet_title));
        balanceDetailLayout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Single is raw-typed, so the success value is cast to BalanceBean before use.
        Single single = new HttpBuilder("/api/user/account/balance").request(BalanceBean.class)
                .observeOn(AndroidSchedulers.mainThread());
        SingleSubscribeProxy proxy = ConfigManager.bindToLifecycle(getLifecycle(),
                Lifecycle.Event.ON_PAUSE, single);
        // The %.2f pattern asks for two decimals; for example, a balance of 3.456 shows as 3.46.
        proxy.subscribe(balanceBean -> balanceText.setText(I18nUtil.format("%.2f", ((BalanceBean) balanceBean).getBalance())),
                new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));
    }

    @Override
    public void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    /**
     * Only the detail row is registered with this listener, so other ids fall through.
     */
    @Override
    public void onThrottleClick(View v) {
        if (v.getId() == R.id.cl_balance_detail) {
            RouterImpl.getInstance().startActivity(this, new Intent(Utils.getApp(), BalanceDetailActivity.class), null);
        }
    }
}
