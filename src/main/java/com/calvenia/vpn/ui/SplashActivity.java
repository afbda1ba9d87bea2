/*
 * Shows the launch layout while InitManager runs the start-up tasks, using this activity as their
 * host. When InitManager calls onFinished, it opens the main screen and closes itself.
 */
package com.calvenia.vpn.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.Utils;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.vpn.manager.init.InitManager;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.main.MainActivity;
import com.jsclient.glimmer.R;

/**
 * Launcher screen: attaches to InitManager, which runs the start-up tasks (showing their dialogs
 * here), and opens the main screen when they have all finished.
 */
public class SplashActivity extends BaseActivity implements InitManager.Listener {

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_splash;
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
    public void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Runs the tasks from the first one, or hands this screen to the task still running.
        InitManager.getInstance().attachActivity(this);
    }

    /**
     * 初始化完成，进入主页
     */
    @Override
    public final void onFinished() {
        Intent intent = new Intent(Utils.getApp(), MainActivity.class);
        RouterImpl.getInstance().startActivity(this, intent, null);
        // Finishing right after the start means Back from the main screen does not return here.
        finish();
    }
}
