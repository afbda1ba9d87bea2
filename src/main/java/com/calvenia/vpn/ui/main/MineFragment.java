package com.calvenia.vpn.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Lifecycle;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.core.utils.CommonUtil;
import com.calvenia.core.utils.I18nUtil;
import com.calvenia.datacenter.event.AccountChangedEvent;
import com.calvenia.datacenter.event.ApiConfigChangedEvent;
import com.calvenia.datacenter.event.MessageUnreadNumChangedEvent;
import com.calvenia.datacenter.event.SelfInfoChangedEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.trans.shop.card.beans.ExchangeInfoBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.manager.MessageManager;
import com.calvenia.datacenter.proxy.AccountInfoProxy;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.proxy.beans.AccountInfoBean;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.datacenter.repository.SelfRepository;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.uikit.fragment.BaseFragment;
import com.calvenia.uikit.util.ClipboardUtils;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.CheckOfficialAccountManager;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.manager.LoginManager;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.TrafficActivity;
import com.calvenia.vpn.ui.common.CommonWhiteDialog;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 「我的」界面
 */

public class MineFragment extends BaseFragment implements ThrottleClickListener {

    public Listener listener;

    public ScrollView contentScroll;
    public ConstraintLayout infoLayout;
    public TextView usernameText;
    public TextView accountText;
    public ImageView accountArrow;
    public TextView loginText;
    public Group loginGroup;
    public LinearLayout bindLayout;
    public LinearLayout orderLayout;
    public LinearLayout inviteLayout;
    public ConstraintLayout msgLayout;
    public View unreadDot;
    public ConstraintLayout exchangeLayout;
    public ConstraintLayout trafficLayout;
    public ConstraintLayout subscribeLayout;
    public ConstraintLayout serviceLayout;
    public ConstraintLayout helpLayout;
    public ConstraintLayout settingLayout;
    public Button loginButton;
    public Button registerButton;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof Listener)) {
            throw new RuntimeException("Context[" + context.getClass().getName() + "] "
                    + "should implement " + Listener.class.getName());
        }
        listener = (Listener) context;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // 注销EventBus观察者
        SelfRepository.getInstance().getEventBus().unregister(this);
        CommonRepository.getInstance().getEventBus().unregister(this);
        VPNRepository.getInstance().getEventBus().unregister(this);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_fragment_mine;
    }

    @Override
    public final int getStatusBarViewId() {
        return R.id.vw_status;
    }

    @Override
    public final int getNavigationBarViewId() {
        return R.id.vw_navi;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 应用系统栏外观设置
        lightStatusBar = Boolean.TRUE;
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            if (lightStatusBar != null && insetsController != null) {
                insetsController.setAppearanceLightStatusBars(lightStatusBar);
            }
        }
        contentScroll = (ScrollView) findViewById(R.id.sv_content);
        infoLayout = (ConstraintLayout) findViewById(R.id.cl_info);
        usernameText = (TextView) findViewById(R.id.tv_username);
        accountText = (TextView) findViewById(R.id.tv_account);
        accountArrow = (ImageView) findViewById(R.id.iv_account_arrow);
        loginText = (TextView) findViewById(R.id.tv_login);
        loginGroup = (Group) findViewById(R.id.grp_login);
        bindLayout = (LinearLayout) findViewById(R.id.ll_bind);
        orderLayout = (LinearLayout) findViewById(R.id.ll_order);
        inviteLayout = (LinearLayout) findViewById(R.id.ll_invite);
        msgLayout = (ConstraintLayout) findViewById(R.id.cl_msg);
        unreadDot = findViewById(R.id.vw_msg_unread);
        exchangeLayout = (ConstraintLayout) findViewById(R.id.cl_exchange);
        trafficLayout = (ConstraintLayout) findViewById(R.id.cl_traffic);
        subscribeLayout = (ConstraintLayout) findViewById(R.id.cl_subscribe);
        serviceLayout = (ConstraintLayout) findViewById(R.id.cl_service);
        helpLayout = (ConstraintLayout) findViewById(R.id.cl_help);
        settingLayout = (ConstraintLayout) findViewById(R.id.cl_setting);
        loginButton = (Button) findViewById(R.id.btn_login);
        registerButton = (Button) findViewById(R.id.btn_register);

        infoLayout.setOnClickListener(this);
        accountText.setOnClickListener(this);
        bindLayout.setOnClickListener(this);
        orderLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        msgLayout.setOnClickListener(this);
        exchangeLayout.setOnClickListener(this);
        trafficLayout.setOnClickListener(this);
        subscribeLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        // 更新界面显示
        ConfigBean cachedConfig = ApiConfigProxy.getInstance().config;
        exchangeLayout.setVisibility(View.GONE);
        SingleSubscribeProxy<ExchangeInfoBean> exchangeProxy =
                (SingleSubscribeProxy<ExchangeInfoBean>) ConfigManager.bindToLifecycle(getLifecycle(), Lifecycle.Event.ON_DESTROY,
                        new HttpBuilder("/api/trans/shop/card/exchangeInfo").request(ExchangeInfoBean.class)
                                .observeOn(AndroidSchedulers.mainThread()));
        IToast toast = CentralHub.getService(IToast.class);
        exchangeProxy.subscribe(bean -> {
            if (bean.isShow_exchange()) {
                exchangeLayout.setVisibility(View.VISIBLE);
            }
        }, toast::showError);
        if (MessageManager.getInstance().unreadCount > 0) {
            unreadDot.setVisibility(View.VISIBLE);
        } else {
            unreadDot.setVisibility(View.GONE);
        }
        updateUserInfo(cachedConfig, SelfInfoProxy.getInstance().userInfo);
        updateTrafficVisibility(AccountInfoProxy.getInstance().accountInfo, cachedConfig);

        // 注册EventBus观察者
        SelfRepository.getInstance().getEventBus().register(this);
        CommonRepository.getInstance().getEventBus().register(this);
        VPNRepository.getInstance().getEventBus().register(this);
    }

    public final void updateUserInfo(ConfigBean cachedConfig, InfoBean cachedInfo) {
        if (cachedInfo == null) {
            // 显示「登录 / 注册」按钮
            loginGroup.setVisibility(View.VISIBLE);
            usernameText.setVisibility(View.GONE);
            accountText.setVisibility(View.GONE);
            accountArrow.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            if (cachedConfig != null && cachedConfig.isIs_guest_register()) {
                loginText.setText(R.string.app_mine_login);
                loginButton.setText(R.string.app_mine_login);
            } else {
                loginText.setText(R.string.app_mine_login_register);
                loginButton.setText(R.string.app_mine_login_register);
            }
        } else {
            // 显示账号信息
            loginGroup.setVisibility(View.GONE);
            usernameText.setVisibility(View.VISIBLE);
            accountText.setVisibility(View.VISIBLE);
            accountArrow.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(cachedInfo.getUser_name())) {
                if (cachedInfo.isIs_guest()) {
                    usernameText.setText(getString(R.string.app_mine_guest) + cachedInfo.getAccount());
                } else {
                    usernameText.setText(getString(R.string.app_mine_user) + cachedInfo.getAccount());
                }
            } else {
                usernameText.setText(cachedInfo.getUser_name());
            }
            accountText.setText(I18nUtil.format(getString(R.string.app_mine_account), cachedInfo.getAccount()));
            if (cachedInfo.isIs_guest()) {
                registerButton.setVisibility(View.VISIBLE);
                loginText.setText(R.string.app_mine_login);
                loginButton.setText(R.string.app_mine_login);
            } else {
                registerButton.setVisibility(View.GONE);
                loginText.setText(R.string.app_mine_switch_account);
                loginButton.setText(R.string.app_mine_switch_account);
            }
        }
    }

    public final void updateTrafficVisibility(AccountInfoBean cachedAccountCostInfo,
                                              ConfigBean cachedConfig) {
        int billingType;
        if (cachedAccountCostInfo == null) {
            if (cachedConfig == null) {
                billingType = 0;
            } else {
                billingType = cachedConfig.getBilling_type();
            }
        } else {
            billingType = cachedAccountCostInfo.getBilling_type();
        }
        switch (billingType) {
            case 0:
                // 不显示流量信息
                trafficLayout.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
                // 显示流量信息
                trafficLayout.setVisibility(View.VISIBLE);
                break;
            default:
                CommonUtil.reportError("Wrong billing type: " + billingType);
                break;
        }
    }

    @Override
    public final void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public final void onThrottleClick(View view) {
        int id = view.getId();
        if (id == R.id.cl_info) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> RouterImpl.getInstance().openAccountPage(), toast::showError);
        } else if (id == R.id.tv_account) {
            InfoBean cachedInfo = SelfInfoProxy.getInstance().userInfo;
            if (cachedInfo == null) {
                return;
            }
            ClipboardUtils.copyText(cachedInfo.getAccount());
            CentralHub.getService(IToast.class).showStringRes(R.string.app_common_copied);
        } else if (id == R.id.ll_bind) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(new MineFragmentConsumer(this, 6), toast::showError);
        } else if (id == R.id.ll_order) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> RouterImpl.getInstance().openOrders(), toast::showError);
        } else if (id == R.id.ll_invite) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> RouterImpl.getInstance().openInvite(), toast::showError);
        } else if (id == R.id.cl_msg) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> RouterImpl.getInstance().openMessages(), toast::showError);
        } else if (id == R.id.cl_exchange) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> RouterImpl.getInstance().openExchange(), toast::showError);
        } else if (id == R.id.cl_traffic) {
            RouterImpl router = RouterImpl.getInstance();
            Intent intent = new Intent(Utils.getApp(), TrafficActivity.class);
            router.startActivity(ActivityUtils.getTopActivity(), intent, null);
        } else if (id == R.id.cl_subscribe) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> RouterImpl.getInstance().openSubscribe(), toast::showError);
        } else if (id == R.id.cl_service) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> RouterImpl.getInstance().openCustomerService(), toast::showError);
        } else if (id == R.id.cl_help) {
            // 打开常见问题页面
            ConfigBean cachedConfig = ApiConfigProxy.getInstance().config;
            if (cachedConfig == null || TextUtils.isEmpty(cachedConfig.getCommon_problem_url())) {
                return;
            }
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> RouterImpl.getInstance().openWebView(cachedConfig.getCommon_problem_url(), null),
                    toast::showError);
        } else if (id == R.id.cl_setting) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> RouterImpl.getInstance().openSettings(), toast::showError);
        } else if (id == R.id.btn_login) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> switchAccount(), toast::showError);
        } else if (id == R.id.btn_register) {
            SingleSubscribeProxy<Boolean> proxy = (SingleSubscribeProxy<Boolean>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, listener.prepareRequest().observeOn(AndroidSchedulers.mainThread()));
            IToast toast = CentralHub.getService(IToast.class);
            proxy.subscribe(bean -> RouterImpl.getInstance().openRegister(this), toast::showError);
        }
    }

    public final void switchAccount() {
        InfoBean cachedInfo = SelfInfoProxy.getInstance().userInfo;
        if (cachedInfo == null || !cachedInfo.isIs_guest() ||
                cachedInfo.getNode_class() == 0 || !cachedInfo.isVIPValid()) {
            SingleSubscribeProxy<Object> proxy = (SingleSubscribeProxy<Object>) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, LoginManager.getInstance().prepareLogin()
                            .observeOn(AndroidSchedulers.mainThread()));
            proxy.subscribe(bean -> RouterImpl.getInstance().openLogin(this), throwable -> {
                // 忽略错误
            });
            return;
        }

        if (CheckOfficialAccountManager.getInstance().accountInUsing != null) {
            return;
        }

        // 游客账号仍有有效会员时，提示阻止切换账号
        CommonWhiteDialog dialog = new CommonWhiteDialog(requireActivity());
        dialog.setTitleText(getString(R.string.app_switch_account_prevent_dialog_title));
        dialog.setContent(getString(R.string.app_switch_account_prevent_dialog_content));
        dialog.setConfirmText(getString(R.string.app_switch_account_prevent_dialog_confirm));
        dialog.hideCancelButton();
        dialog.listener = new CommonWhiteDialog.CommonWhiteDialogListener() {
            @Override
            public final void onConfirm(CommonWhiteDialog dialog) {
                dialog.dismiss();
                RouterImpl.getInstance().openAccountPage();
            }

            @Override
            public final void onCancel(CommonWhiteDialog dialog) {
                dialog.dismiss();
            }
        };
        dialog.show();
        VPNRepository.fetchAccountCostInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelfInfoChanged(SelfInfoChangedEvent event) {
        updateUserInfo(ApiConfigProxy.getInstance().config, event.userInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageUnreadNumChanged(MessageUnreadNumChangedEvent event) {
        if (event.unreadNum > 0) {
            unreadDot.setVisibility(View.VISIBLE);
        } else {
            unreadDot.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiConfigChanged(ApiConfigChangedEvent event) {
        updateTrafficVisibility(AccountInfoProxy.getInstance().accountInfo,
                event.config);
        InfoBean cachedInfo = SelfInfoProxy.getInstance().userInfo;
        updateUserInfo(event.config, cachedInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountChanged(AccountChangedEvent event) {
        updateTrafficVisibility(event.accountInfo, ApiConfigProxy.getInstance().config);
    }

    public interface Listener {
        Single<Boolean> prepareRequest();
    }
}
