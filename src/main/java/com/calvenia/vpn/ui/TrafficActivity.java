/*
 * Fills two labels once, in initViews, from the account info cached in AccountInfoProxy; nothing
 * refreshes them while the screen is open.
 */
package com.calvenia.vpn.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.calvenia.datacenter.proxy.AccountInfoProxy;
import com.calvenia.datacenter.proxy.beans.AccountInfoBean;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.calvenia.vpn.util.StringUtil;
import com.jsclient.glimmer.R;

/**
 * Traffic of the account: used and total, from the cached account info.
 */
public class TrafficActivity extends BaseActivity {

    public CommonNavView navView;
    public TextView dataUsedText;
    public TextView dataTotalText;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_traffic;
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
        dataUsedText = findViewById(R.id.tv_data_used);
        dataTotalText = findViewById(R.id.tv_data_total);

        navView.setTitle(getString(R.string.app_traffic_title));

        VPNRepository.getInstance();
        AccountInfoBean accountInfo = AccountInfoProxy.getInstance().accountInfo;
        // Three cases. With no cached info, both labels show a dash. With valid traffic,
        // getTotalTraffic is shown as used and getTransfer_enable as total, both through
        // StringUtil.formatTraffic. Otherwise the used label gets the traffic-over string while
        // the total is still shown.
        if (accountInfo == null) {
            dataUsedText.setText("-");
            dataTotalText.setText("-");
        } else if (accountInfo.isTrafficValid()) {
            dataUsedText.setText(StringUtil.formatTraffic(accountInfo.getTotalTraffic()));
            dataTotalText.setText(StringUtil.formatTraffic(accountInfo.getTransfer_enable()));
        } else {
            dataUsedText.setText(R.string.app_home_vip_traffic_over);
            dataTotalText.setText(StringUtil.formatTraffic(accountInfo.getTransfer_enable()));
        }
    }
}
