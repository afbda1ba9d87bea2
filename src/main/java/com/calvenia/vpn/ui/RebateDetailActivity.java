/*
 * Static screen: it hands its layout and its status and navigation view ids to BaseActivity, and
 * initViews only sets the navigation title; no data is requested.
 */
package com.calvenia.vpn.ui;

import android.os.Bundle;

import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.jsclient.glimmer.R;

/**
 * Rebate detail of the agent screen: a title bar and an empty-list text.
 */
public class RebateDetailActivity extends BaseActivity {

    public CommonNavView navView;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_rebate_detail;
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
        navView.setTitle(getString(R.string.app_rebate_detail_title));
    }
}
