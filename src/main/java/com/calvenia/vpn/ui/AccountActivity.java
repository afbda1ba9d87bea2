/*
 * Shows the signed-in user's identity, plan status and account actions, and keeps them current.
 * initViews binds the views and renders them from the cached config, user info and account info
 * that the proxy singletons hold. It then asks AccountManager to refresh account info and
 * registers on four repository event buses; onRelease unregisters from the same four. Each update
 * method reads only its arguments and the isAccountLogin field, so each event handler redraws just
 * the parts its event touches. Clicks go through onThrottleClick, and onResume requests the wallet
 * balance each time the screen returns.
 */
package com.calvenia.vpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LanguageUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.core.utils.CommonUtil;
import com.calvenia.core.utils.I18nUtil;
import com.calvenia.datacenter.event.AccountChangedEvent;
import com.calvenia.datacenter.event.AccountTimeExpiredEvent;
import com.calvenia.datacenter.event.AccountTrafficOverEvent;
import com.calvenia.datacenter.event.ApiConfigChangedEvent;
import com.calvenia.datacenter.event.LoginEvent;
import com.calvenia.datacenter.event.LogoutEvent;
import com.calvenia.datacenter.event.SelfInfoChangedEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.account.beans.BalanceBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.manager.AccountManager;
import com.calvenia.datacenter.proxy.AccountInfoProxy;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.proxy.beans.AccountInfoBean;
import com.calvenia.datacenter.repository.AccountRepository;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.datacenter.repository.SelfRepository;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.ClipboardUtils;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.uikit.util.ViewUtils;
import com.calvenia.vpn.manager.CheckOfficialAccountManager;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.manager.LoginManager;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.common.CommonWhiteDialog;
import com.calvenia.vpn.util.StringUtil;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import callbacks.ToastErrorConsumer;

/**
 * The activity is its own click listener for every tappable view and its own subscriber on the
 * repository event buses, so its lifetime bounds both.
 */
public class AccountActivity extends BaseActivity implements ThrottleClickListener {
    public static final int DEFAULT_FLAG = 0;
    /**
     * View references are assigned once in initViews by findViewById. They must not be touched
     * before it runs, which is why the first render happens at the end of initViews.
     */
    public TextView usernameView;
    public TextView accountView;
    public TextView dataUsedView;
    public TextView dataTotalView;
    public TextView vipTimeView;
    public TextView walletValueView;
    public ConstraintLayout vipLayout;
    public ConstraintLayout walletLayout;
    public ConstraintLayout agentLayout;
    public ConstraintLayout changePasswordLayout;
    public ConstraintLayout setPasswordLayout;
    public Button loginButton;
    public Button registerButton;

    /**
     * Set only in initViews from the config's account-login flag, false when no config is cached.
     * Later config events do not change it, so updateSetPasswordViews keeps using the value read
     * at start-up.
     */
    public boolean isAccountLogin;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_account;
    }

    @Override
    public final int getNaviViewId() {
        return R.id.vw_navi;
    }

    @Override
    public final int getStatusViewId() {
        return R.id.vw_status;
    }

    @Override
    public final void onRelease() {
        // Mirrors the four register calls at the end of initViews. Unregistering from all four
        // stops the handlers from touching views after the activity is released.
        CommonRepository.getInstance().getEventBus().unregister(this);
        SelfRepository.getInstance().getEventBus().unregister(this);
        VPNRepository.getInstance().getEventBus().unregister(this);
        VerifyRepository.getInstance().getEventBus().unregister(this);
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        usernameView = findViewById(R.id.tv_username);
        accountView = findViewById(R.id.tv_account);
        vipLayout = findViewById(R.id.cl_vip);
        dataUsedView = findViewById(R.id.tv_data_used);
        dataTotalView = findViewById(R.id.tv_data_total);
        vipTimeView = findViewById(R.id.tv_vip_time);
        walletLayout = findViewById(R.id.cl_wallet);
        walletValueView = findViewById(R.id.tv_wallet_value);
        agentLayout = findViewById(R.id.cl_agent);
        changePasswordLayout = findViewById(R.id.cl_change_password);
        setPasswordLayout = findViewById(R.id.cl_set_password);
        loginButton = findViewById(R.id.btn_login);
        registerButton = findViewById(R.id.btn_register);

        // All eight listeners point at this activity; onThrottleClick tells them apart by view id.
        accountView.setOnClickListener(this);
        vipLayout.setOnClickListener(this);
        walletLayout.setOnClickListener(this);
        agentLayout.setOnClickListener(this);
        setPasswordLayout.setOnClickListener(this);
        changePasswordLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        CommonRepository.getInstance();
        ConfigBean configBean = ApiConfigProxy.getInstance().config;

        SelfRepository.getInstance();
        InfoBean infoBean = SelfInfoProxy.getInstance().userInfo;

        VPNRepository.getInstance();
        AccountInfoBean accountInfoBean = AccountInfoProxy.getInstance().accountInfo;

        // A null config counts as not account-login, which hides both password rows in
        // updateSetPasswordViews.
        isAccountLogin = configBean != null && configBean.isIs_account_login();

        // The first render uses whatever is cached now, possibly nulls. Each update method
        // tolerates null, so the screen shows a logged-out or empty state until events bring data.
        updateUserViews(configBean, infoBean);
        updateSetPasswordViews(infoBean);
        updateVipViews(accountInfoBean, configBean, VerifyRepository.getInstance().initialized);
        updateTrafficViews(accountInfoBean);
        updateExpireViews(accountInfoBean);
        VPNRepository.getInstance();
        // The refresh result is not read here; new data arrives later through the
        // AccountChangedEvent handler.
        AccountManager.getInstance().refreshAccountInfo();

        // Registration comes after the first render, so a handler never runs before the fields
        // above are set.
        CommonRepository.getInstance().getEventBus().register(this);
        SelfRepository.getInstance().getEventBus().register(this);
        VPNRepository.getInstance().getEventBus().register(this);
        VerifyRepository.getInstance().getEventBus().register(this);
    }

    /**
     * Picks which plan lines are visible and how tall the plan card is. Account info wins over
     * config for the billing type; if both are null the type stays 0 and the time-only layout is
     * used. For example, with no account info and a config billing type of 1, the traffic layout
     * is chosen. Nothing is shown for traffic or time unless isTicketVerified is true.
     */
    public final void updateVipViews(AccountInfoBean accountInfoBean, ConfigBean configBean, boolean isTicketVerified) {
        int billing = 0;
        if (accountInfoBean == null) {
            if (configBean != null) {
                billing = configBean.getBilling_type();
            }
        } else {
            billing = accountInfoBean.getBilling_type();
        }

        switch (billing) {
            // billed by traffic
            case 1:
                // Only the visibility of the traffic lines depends on verification; the card
                // height is 100dp either way.
                if (isTicketVerified) {
                    dataUsedView.setVisibility(View.VISIBLE);
                    dataTotalView.setVisibility(View.VISIBLE);
                } else {
                    dataUsedView.setVisibility(View.GONE);
                    dataTotalView.setVisibility(View.GONE);
                }
                vipTimeView.setVisibility(View.GONE);
                ViewUtils.setHeightDp(vipLayout, 100.0f);
                break;
            // billed by time, unlimited traffic
            case 0:
                dataUsedView.setVisibility(View.GONE);
                dataTotalView.setVisibility(View.GONE);
                if (isTicketVerified) {
                    vipTimeView.setVisibility(View.VISIBLE);
                } else {
                    vipTimeView.setVisibility(View.GONE);
                }
                ViewUtils.setHeightDp(vipLayout, 100.0f);
                break;
            // billed by both time and traffic
            case 2:
                if (isTicketVerified) {
                    // Entered only when at least one limit has run out. If the expire time is
                    // invalid, only the time line shows, even when traffic is also used up;
                    // traffic lines show only when time is still valid and traffic is not.
                    if (accountInfoBean != null && (!accountInfoBean.isExpireTimeValid() || !accountInfoBean.isTrafficValid())) {
                        if (!accountInfoBean.isExpireTimeValid()) {
                            dataUsedView.setVisibility(View.GONE);
                            dataTotalView.setVisibility(View.GONE);
                            vipTimeView.setVisibility(View.VISIBLE);
                            ViewUtils.setHeightDp(vipLayout, 100.0f);
                        } else {
                            dataUsedView.setVisibility(View.VISIBLE);
                            dataTotalView.setVisibility(View.VISIBLE);
                            vipTimeView.setVisibility(View.GONE);
                            ViewUtils.setHeightDp(vipLayout, 100.0f);
                        }
                    } else {
                        // Both limits valid, or no account info yet, shows all three lines, so the
                        // card grows to 116dp to fit them.
                        dataUsedView.setVisibility(View.VISIBLE);
                        dataTotalView.setVisibility(View.VISIBLE);
                        vipTimeView.setVisibility(View.VISIBLE);
                        ViewUtils.setHeightDp(vipLayout, 116.0f);
                    }
                } else {
                    dataUsedView.setVisibility(View.GONE);
                    dataTotalView.setVisibility(View.GONE);
                    vipTimeView.setVisibility(View.GONE);
                    // Unverified plans of this type keep the 116dp height even though all lines
                    // are hidden, unlike types 0 and 1, which use 100dp.
                    ViewUtils.setHeightDp(vipLayout, 116.0f);
                }
                break;
            default:
                // Any other billing type leaves visibility and height as they were and only
                // reports the value.
                CommonUtil.reportError("Wrong billing type: " + billing);
                break;
        }
    }

    /**
     * A null bean leaves the traffic texts unchanged. Valid traffic renders as used then "/total",
     * each formatted by StringUtil.formatTraffic; used-up traffic shows a single message with the
     * total cleared.
     */
    public final void updateTrafficViews(AccountInfoBean accountInfoBean) {
        if (accountInfoBean != null) {
            if (accountInfoBean.isTrafficValid()) {
                dataUsedView.setText(StringUtil.formatTraffic(accountInfoBean.getTotalTraffic()));
                dataTotalView.setText("/" + StringUtil.formatTraffic(accountInfoBean.getTransfer_enable()));
                // The enabled state tracks validity, so the layout can style the over-limit text
                // differently.
                dataUsedView.setEnabled(true);
            } else {
                dataUsedView.setText(R.string.app_home_vip_traffic_over);
                dataTotalView.setText("");
                dataUsedView.setEnabled(false);
            }
        }
    }

    /**
     * A lifelong plan is checked first and ignores the expire time entirely. Otherwise the
     * remaining time is measured against the server clock from CommonRepository, not the device
     * clock. For example, an expire time of 1000 against a server time of 999 leaves 1 and shows
     * the date, while equal values give 0 and show the expired text.
     */
    public final void updateExpireViews(AccountInfoBean accountInfoBean) {
        if (accountInfoBean != null) {
            if (accountInfoBean.isLifelongVip()) {
                vipTimeView.setText(getString(R.string.app_home_vip_lifelong));
                vipTimeView.setEnabled(true);
            } else {
                long expireTime = accountInfoBean.getExpire_time_v2();
                CommonRepository.getInstance();
                long serverTime = CommonRepository.getServerTime();
                long timeRemain = expireTime - serverTime;
                if (timeRemain > 0) {
                    // The expire time is passed to Date as milliseconds since the epoch. It is
                    // formatted in the app's language and the device's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", LanguageUtils.getAppContextLanguage());
                    vipTimeView.setText(I18nUtil.format(getString(R.string.app_home_vip_time), sdf.format(new Date(expireTime))));
                    vipTimeView.setEnabled(true);
                } else {
                    vipTimeView.setText(R.string.app_home_vip_time_expire);
                    vipTimeView.setEnabled(false);
                }
            }
        }
    }

    /**
     * The set or change password rows appear only for account-login configs and users who have a
     * non-empty user name. The stored password flag then chooses which one of the two shows; in
     * every other case both are hidden.
     */
    public final void updateSetPasswordViews(InfoBean infoBean) {
        if (isAccountLogin && infoBean != null && !TextUtils.isEmpty(infoBean.getUser_name())) {
            if (infoBean.isSet_password()) {
                setPasswordLayout.setVisibility(View.GONE);
                changePasswordLayout.setVisibility(View.VISIBLE);
            } else {
                setPasswordLayout.setVisibility(View.VISIBLE);
                changePasswordLayout.setVisibility(View.GONE);
            }
        } else {
            setPasswordLayout.setVisibility(View.GONE);
            changePasswordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A null user info means no one is signed in: identity views and the register button are
     * hidden, and the login button reads as login only when guest registration is enabled, or as
     * login or register otherwise.
     */
    public final void updateUserViews(ConfigBean configBean, InfoBean infoBean) {
        if (infoBean == null) {
            accountView.setVisibility(View.GONE);
            usernameView.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            if (configBean != null && configBean.isIs_guest_register()) {
                loginButton.setText(R.string.app_mine_login);
            } else {
                loginButton.setText(R.string.app_mine_login_register);
            }
        } else {
            usernameView.setVisibility(View.VISIBLE);
            accountView.setVisibility(View.VISIBLE);
            // With no user name, the display name falls back to a guest or user prefix followed by
            // the account value.
            if (TextUtils.isEmpty(infoBean.getUser_name())) {
                if (infoBean.isIs_guest()) {
                    usernameView.setText(getString(R.string.app_mine_guest) + infoBean.getAccount());
                } else {
                    usernameView.setText(getString(R.string.app_mine_user) + infoBean.getAccount());
                }
            } else {
                usernameView.setText(infoBean.getUser_name());
            }
            accountView.setText(I18nUtil.format(getString(R.string.app_mine_account), infoBean.getAccount()));

            // Guests get a visible register button and a plain login label, while registered users
            // see a switch-account label instead.
            if (infoBean.isIs_guest()) {
                registerButton.setVisibility(View.VISIBLE);
                loginButton.setText(R.string.app_mine_login);
            } else {
                registerButton.setVisibility(View.GONE);
                loginButton.setText(R.string.app_mine_switch_account);
            }
        }
    }

    /**
     * Uses the account info carried by the event rather than the proxy, then redraws all three
     * plan-related parts. ThreadMode.MAIN keeps these view updates on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountChanged(AccountChangedEvent event) {
        AccountInfoBean accountInfoBean = event.accountInfo;
        updateVipViews(accountInfoBean, ApiConfigProxy.getInstance().config, VerifyRepository.getInstance().initialized);
        updateTrafficViews(accountInfoBean);
        updateExpireViews(accountInfoBean);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountTimeExpired(AccountTimeExpiredEvent event) {
        VPNRepository.getInstance();
        AccountInfoBean accountInfoBean = AccountInfoProxy.getInstance().accountInfo;
        updateVipViews(accountInfoBean, ApiConfigProxy.getInstance().config, VerifyRepository.getInstance().initialized);
        updateExpireViews(accountInfoBean);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountTrafficOver(AccountTrafficOverEvent event) {
        VPNRepository.getInstance();
        AccountInfoBean accountInfoBean = AccountInfoProxy.getInstance().accountInfo;
        updateVipViews(accountInfoBean, ApiConfigProxy.getInstance().config, VerifyRepository.getInstance().initialized);
        updateTrafficViews(accountInfoBean);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiConfigChanged(ApiConfigChangedEvent event) {
        ConfigBean configBean = event.config;
        VPNRepository.getInstance();
        AccountInfoBean accountInfoBean = AccountInfoProxy.getInstance().accountInfo;
        updateVipViews(accountInfoBean, configBean, VerifyRepository.getInstance().initialized);

        SelfRepository.getInstance();
        InfoBean infoBean = SelfInfoProxy.getInstance().userInfo;
        updateUserViews(configBean, infoBean);
    }

    @Override
    public void onClick(View view) {
        // Forwards to the interface's default onClick; the per-view handling lives in
        // onThrottleClick.
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public void onThrottleClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_account) {
            SelfRepository.getInstance();
            InfoBean infoBean = SelfInfoProxy.getInstance().userInfo;
            // The copy and the toast happen only when user info is cached; a tap with none does
            // nothing.
            if (infoBean != null) {
                ClipboardUtils.copyText(infoBean.getAccount());
                CentralHub.getService(IToast.class).showStringRes(R.string.app_common_copied);
            }
        } else if (id == R.id.cl_vip) {
            RouterImpl.getInstance().openVip(false);
        } else if (id == R.id.cl_wallet) {
            RouterImpl router = RouterImpl.getInstance();
            Intent intent = new Intent(Utils.getApp(), WalletActivity.class);
            // Each screen is started from whichever activity is on top, obtained through
            // ActivityUtils, rather than from this activity.
            router.startActivity(ActivityUtils.getTopActivity(), intent, null);
        } else if (id == R.id.cl_agent) {
            RouterImpl router = RouterImpl.getInstance();
            Intent intent = new Intent(Utils.getApp(), AgentActivity.class);
            router.startActivity(ActivityUtils.getTopActivity(), intent, null);
        } else if (id == R.id.cl_change_password) {
            RouterImpl router = RouterImpl.getInstance();
            Intent intent = new Intent(Utils.getApp(), ChangePasswordActivity.class);
            router.startActivity(ActivityUtils.getTopActivity(), intent, null);
        } else if (id == R.id.cl_set_password) {
            RouterImpl router = RouterImpl.getInstance();
            Intent intent = new Intent(Utils.getApp(), SetPasswordActivity.class);
            router.startActivity(ActivityUtils.getTopActivity(), intent, null);
        } else if (id == R.id.btn_login) {
            SelfRepository.getInstance();
            InfoBean infoBean = SelfInfoProxy.getInstance().userInfo;
            // A guest with a non-zero node class and a valid VIP is not sent to login. Instead
            // they are shown a notice whose only button opens registration, unless
            // CheckOfficialAccountManager already holds an account in use, in which case the tap
            // does nothing.
            if (infoBean != null &&
                    infoBean.isIs_guest() &&
                    infoBean.getNode_class() != 0 &&
                    infoBean.isVIPValid()) {
                if (CheckOfficialAccountManager.getInstance().accountInUsing != null) {
                    return;
                }
                CommonWhiteDialog dialog = new CommonWhiteDialog(this);
                dialog.setTitleText(getString(R.string.app_switch_account_prevent_dialog_title));
                dialog.setContent(getString(R.string.app_switch_account_prevent_dialog_content));
                dialog.setConfirmText(getString(R.string.app_switch_account_prevent_dialog_confirm));
                // With the cancel button hidden, onCancel is reached only if the dialog itself
                // triggers it; it just dismisses.
                dialog.hideCancelButton();
                dialog.listener = new CommonWhiteDialog.CommonWhiteDialogListener() {
                    @Override
                    public void onCancel(CommonWhiteDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(CommonWhiteDialog dialog) {
                        dialog.dismiss();
                        RouterImpl.getInstance().openRegister(null);
                    }
                };
                dialog.show();
                VPNRepository.getInstance();
                // The cost-info fetch runs while the notice is showing; its result is not read
                // here.
                VPNRepository.fetchAccountCostInfo();
                return;
            }

            // Login results are delivered on the main thread and the subscription is bound to
            // ON_DESTROY, so it is dropped if the activity is destroyed first. Both consumers
            // ignore the outcome; any screen changes come through the LoginEvent and info-change
            // handlers.
            Single loginSingle = LoginManager.getInstance().login()
                    .observeOn(AndroidSchedulers.mainThread());
            SingleSubscribeProxy loginProxy = ConfigManager.bindToLifecycle(getLifecycle(), Lifecycle.Event.ON_DESTROY, loginSingle);
            loginProxy.subscribe(Functions.emptyConsumer(),
                    throwable -> {
                    });
        } else if (id == R.id.btn_register) {
            RouterImpl.getInstance().openRegister(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogin(LoginEvent event) {
        VPNRepository.getInstance();
        AccountInfoBean accountInfoBean = AccountInfoProxy.getInstance().accountInfo;
        updateVipViews(accountInfoBean, ApiConfigProxy.getInstance().config, VerifyRepository.getInstance().initialized);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogout(LogoutEvent event) {
        VPNRepository.getInstance();
        AccountInfoBean accountInfoBean = AccountInfoProxy.getInstance().accountInfo;
        updateVipViews(accountInfoBean, ApiConfigProxy.getInstance().config, VerifyRepository.getInstance().initialized);
    }

    @Override
    public final void onResume() {
        super.onResume();

        AccountRepository.getInstance();
        Single balanceSingle = new HttpBuilder("/api/user/account/balance").request(BalanceBean.class)
                .observeOn(AndroidSchedulers.mainThread());
        SingleSubscribeProxy balanceProxy = ConfigManager.bindToLifecycle(getLifecycle(), Lifecycle.Event.ON_PAUSE, balanceSingle);
        // Success goes to PasswordUpdateSuccessConsumer and failures to ToastErrorConsumer, each
        // given the arguments shown.
        balanceProxy.subscribe(new PasswordUpdateSuccessConsumer(this, 1),
                new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelfInfoChanged(SelfInfoChangedEvent event) {
        InfoBean infoBean = event.userInfo;
        ConfigBean configBean = ApiConfigProxy.getInstance().config;
        updateUserViews(configBean, infoBean);
        updateSetPasswordViews(infoBean);
    }
}
