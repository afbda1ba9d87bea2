/*
 * Shows the app's about screen: a version line built from the installed version name and code,
 * links to the user agreement and privacy policy, and an official-website row, all driven by the
 * server config held in ServerConfigProxy. initViews binds the views, sets visibility from the
 * current config and wires clicks. It then registers on the CommonRepository event bus so
 * onServerConfigChanged can refresh the website row, and onRelease unregisters it. Taps on the
 * links arrive through onThrottleClick, which picks the URL by view id and opens it in a browser
 * or an in-app web view.
 */
package com.calvenia.vpn.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.AppUtils;
import com.calvenia.core.utils.I18nUtil;
import com.calvenia.datacenter.event.ServerConfigChangedEvent;
import com.calvenia.datacenter.proxy.ServerConfigProxy;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.service.RouterImpl;
import com.jsclient.glimmer.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutActivity extends BaseActivity implements ThrottleClickListener {

    public static final int DEFAULT_VALUE;

    public ImageView logoImage;

    public ConstraintLayout websiteLayout;

    public TextView versionText;

    public TextView agreementText;

    public TextView splitText;

    public TextView privacyText;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final int getNaviViewId() {
        return R.id.vw_navi;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_about;
    }

    @Override
    public final int getStatusViewId() {
        return R.id.vw_status;
    }

    @Override
    public final void onRelease() {
        CommonRepository.getInstance().getEventBus().unregister(this);
    }

    @Override
    public final void initViews(final Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        logoImage = findViewById(R.id.iv_logo);
        websiteLayout = findViewById(R.id.cl_website);
        versionText = findViewById(R.id.tv_version);
        agreementText = findViewById(R.id.tv_agreement);
        splitText = findViewById(R.id.tv_split);
        privacyText = findViewById(R.id.tv_privacy);

        // The version resource is a format pattern filled with the version name and then the
        // numeric code, so its placeholders must take a string and an int in that order.
        final String versionValue = getString(R.string.app_about_version_value);
        final String versionName = AppUtils.getAppVersionName();
        final int versionCode = AppUtils.getAppVersionCode();
        versionText.setText(I18nUtil.format(versionValue, versionName, versionCode));

        final String agreement = ServerConfigProxy.getInstance().serverConfig.getData().getUserAgreement();
        final String privacy = ServerConfigProxy.getInstance().serverConfig.getData().getPrivacyPolicy();
        // The agreement link, separator and privacy link are shown or hidden as one group. If
        // either URL is present all three are shown, and a tap on the link whose URL is empty is
        // ignored in onThrottleClick.
        if (TextUtils.isEmpty(agreement) && TextUtils.isEmpty(privacy)) {
            agreementText.setVisibility(View.GONE);
            splitText.setVisibility(View.GONE);
            privacyText.setVisibility(View.GONE);
        } else {
            agreementText.setVisibility(View.VISIBLE);
            splitText.setVisibility(View.VISIBLE);
            privacyText.setVisibility(View.VISIBLE);
        }

        logoImage.setOnClickListener(v -> {
        });
        versionText.setOnClickListener(v -> {
        });

        // These three go through ThrottleClickListener, so their taps reach onThrottleClick rather
        // than a plain click handler.
        websiteLayout.setOnClickListener(this);
        agreementText.setOnClickListener(this);
        privacyText.setOnClickListener(this);

        updateWebsiteVisibility();

        // Registration comes last so every view field is bound before an event can call
        // updateWebsiteVisibility. It stays active until onRelease unregisters it.
        CommonRepository.getInstance().getEventBus().register(this);
    }

    /**
     * Reads the website URL fresh from the config on each call and hides the row when it is null
     * or empty. It runs once at setup and again on every config change.
     */
    public final void updateWebsiteVisibility() {
        final String website = ServerConfigProxy.getInstance().serverConfig.getData().getOfficialWebsite();
        if (TextUtils.isEmpty(website)) {
            websiteLayout.setVisibility(View.GONE);
        } else {
            websiteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delivered on the main thread because it changes view visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerConfigChanged(final ServerConfigChangedEvent event) {
        updateWebsiteVisibility();
    }

    @Override
    public void onThrottleClick(View v) {
        // Each branch re-reads its URL at click time, so a config change made after the screen
        // opened is honoured. An empty URL makes the tap do nothing.
        final int viewId = v.getId();
        if (viewId == R.id.cl_website) {
            final String website = ServerConfigProxy.getInstance().serverConfig.getData().getOfficialWebsite();
            if (!TextUtils.isEmpty(website)) {
                // The website opens in an external browser, while the agreement and privacy links
                // open in an in-app web view titled from a string resource.
                RouterImpl.getInstance().openBrowser(website);
                return;
            }
        } else if (viewId == R.id.tv_agreement) {
            final String agreement = ServerConfigProxy.getInstance().serverConfig.getData().getUserAgreement();
            if (!TextUtils.isEmpty(agreement)) {
                RouterImpl.getInstance().openWebView(agreement,
                        getString(R.string.app_common_user_agreement));
                return;
            }
        } else if (viewId == R.id.tv_privacy) {
            final String privacy = ServerConfigProxy.getInstance().serverConfig.getData().getPrivacyPolicy();
            if (!TextUtils.isEmpty(privacy)) {
                RouterImpl.getInstance().openWebView(privacy,
                        getString(R.string.app_common_privacy_policy));
            }
        }
    }

}
