/*
 * Shows the current access-control mode and opens the mode dialog, the package picker and the
 * about screen. A ServiceStore made in initViews is the one place both values are read from and
 * written to. The mode is written through onModeSelected and the package set through the result of
 * packageLauncher. Changing the mode writes the store first and then relabels the row, so the
 * label matches what was stored.
 */
package com.calvenia.vpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.Utils;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.calvenia.vpn.ui.dialog.AccessControlModeDialog;
import com.github.kr328.clash.service.model.AccessControlMode;
import com.github.kr328.clash.service.store.ServiceStore;
import com.jsclient.glimmer.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Settings: the VPN access-control mode (AccessControlModeDialog), the access-control app list
 * (AccessControlPackageActivity, whose ticks are stored here) and the about page. Both
 * access-control values live in the core's ServiceStore.
 */
public class SettingActivity extends BaseActivity implements ThrottleClickListener, AccessControlModeDialog.Listener {

    public CommonNavView navView;
    public ConstraintLayout accessControlModeLayout;
    public TextView accessControlModeText;
    public ConstraintLayout accessControlPackageLayout;
    public ConstraintLayout aboutLayout;

    /**
     * Created in initViews and used by the launcher callback, the dialog and the label, so none of
     * them may run before initViews.
     */
    public ServiceStore serviceStore;

    /**
     * Must be registered before the activity is started, so it is created with the instance.
     * RESULT_OK carries the ticked packages, which replace the stored set.
     */
    public final ActivityResultLauncher<Intent> packageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled picker, or a result without an intent, leaves the stored package set
                // untouched.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    return;
                }
                ArrayList<String> packages = result.getData()
                        .getStringArrayListExtra(AccessControlPackageActivity.EXTRA_PACKAGES);
                // The list is copied into a HashSet, which drops duplicates. A RESULT_OK intent
                // without the extra stores an empty set, clearing the selection.
                serviceStore.setAccessControlPackages(packages == null ? new HashSet<>() : new HashSet<>(packages));
            });

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_setting;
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
        serviceStore = new ServiceStore(this);

        navView = findViewById(R.id.cnv_nav);
        accessControlModeLayout = findViewById(R.id.cl_access_control_mode);
        accessControlModeText = findViewById(R.id.tv_access_control_mode);
        accessControlPackageLayout = findViewById(R.id.cl_access_control_package);
        aboutLayout = findViewById(R.id.cl_about);

        navView.setTitle(getString(R.string.app_setting_title));

        accessControlModeLayout.setOnClickListener(this);
        accessControlPackageLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);

        updateAccessControlModeView(serviceStore.getAccessControlMode());
    }

    /**
     * Maps a mode to its label. AcceptSelected and DenySelected get their own strings; every other
     * value, null included, is shown as allowing all apps.
     */
    public final void updateAccessControlModeView(AccessControlMode mode) {
        int text;
        if (mode == AccessControlMode.AcceptSelected) {
            text = R.string.app_setting_access_control_mode_allow_selected_apps;
        } else if (mode == AccessControlMode.DenySelected) {
            text = R.string.app_setting_access_control_mode_deny_selected_apps;
        } else {
            text = R.string.app_setting_access_control_mode_allow_all_apps;
        }
        accessControlModeText.setText(text);
    }

    /**
     * Called by AccessControlModeDialog after a row is tapped (see DialogItemClickListener). The
     * store is written before the label is refreshed.
     */
    @Override
    public final void onModeSelected(AccessControlMode mode) {
        serviceStore.setAccessControlMode(mode);
        updateAccessControlModeView(mode);
    }

    @Override
    public void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public void onThrottleClick(View v) {
        int id = v.getId();
        if (id == R.id.cl_access_control_mode) {
            // The dialog opens with the stored mode and with this activity as listener, which is
            // how the choice comes back to onModeSelected.
            AccessControlModeDialog dialog = new AccessControlModeDialog(this, serviceStore.getAccessControlMode());
            dialog.listener = this;
            dialog.show();
        } else if (id == R.id.cl_access_control_package) {
            // Starting through packageLauncher brings the picker's result back to the callback
            // above. The about page passes null because it returns nothing.
            RouterImpl.getInstance().startActivity(this,
                    new Intent(Utils.getApp(), AccessControlPackageActivity.class), packageLauncher);
        } else if (id == R.id.cl_about) {
            RouterImpl.getInstance().startActivity(this, new Intent(Utils.getApp(), AboutActivity.class), null);
        }
    }
}
