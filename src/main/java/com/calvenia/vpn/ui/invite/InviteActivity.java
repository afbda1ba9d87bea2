/*
 * Builds the invite page in initViews. The invite code comes from the cached user info, and the
 * plan list reuses the shop page's item binding. One request for the invite activity fills the
 * status line and the plans. Taps on copy, rule and save go through the interface's path to
 * onThrottleClick. Both rx requests, the activity load and the poster save, deliver on the main
 * thread and are tied to the lifecycle so they stop at ON_DESTROY.
 */
package com.calvenia.vpn.ui.invite;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ImageUtils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.modules.base.trans.shop.beans.PlansBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.repository.RepositoryTaskHandler;
import com.calvenia.datacenter.repository.SelfRepository;
import com.calvenia.datacenter.repository.ShopRepository;
import com.calvenia.datacenter.repository.beans.InviteActivityBean;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.ClipboardUtils;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.calvenia.vpn.ui.dialog.InviteActivityRuleDialog;
import com.calvenia.vpn.ui.invite.controller.InviteActionDispatcher;
import com.calvenia.vpn.ui.shop.ShopActivity;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import callbacks.ToastErrorConsumer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The invite page: the user's own invite code on a card (copied, or saved to the album as a
 * poster), the invite activity with the plans it rewards, and its rules.
 */
public class InviteActivity extends BaseActivity implements ThrottleClickListener {

    public CommonNavView navView;
    /**
     * The card view that btn_save renders to a bitmap; whatever it shows at tap time is what gets
     * saved.
     */
    public View cardLayout;
    public TextView codeText;
    public TextView activityText;
    public RecyclerView recyclerView;
    /**
     * Holds PlansBean.PlanGoodsBean rows and stays empty until the invite activity request
     * succeeds.
     */
    public BaseQuickAdapter adapter;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_invite;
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
        cardLayout = findViewById(R.id.ll_card);
        codeText = findViewById(R.id.tv_code);
        activityText = findViewById(R.id.tv_activity);
        recyclerView = findViewById(R.id.rv_content);

        navView.setTitle(getString(R.string.app_invite_title));
        findViewById(R.id.btn_copy).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.tv_rule).setOnClickListener(this);

        SelfRepository.getInstance();
        InfoBean infoBean = SelfInfoProxy.getInstance().userInfo;
        // Without cached user info the code view keeps its layout text, and btn_copy copies that
        // text.
        if (infoBean != null) {
            codeText.setText(infoBean.getInvite_code());
        }

        adapter = new BaseQuickAdapter<PlansBean.PlanGoodsBean, BaseViewHolder>(R.layout.app_item_plan) {
            @Override
            protected void convert(@NonNull BaseViewHolder holder, PlansBean.PlanGoodsBean item) {
                // Uses the same row binding as the shop page, with null for its third argument.
                ShopActivity.bindPlan(holder, item, null);
            }
        };
        ShopActivity.showList(recyclerView, adapter);

        // Switched to the main thread because the result writes to views.
        Single single = ShopRepository.getInstance().getInviteActivity().observeOn(AndroidSchedulers.mainThread());
        SingleSubscribeProxy proxy = (SingleSubscribeProxy) ConfigManager.bindToLifecycle(getLifecycle(),
                Lifecycle.Event.ON_DESTROY, single);
        proxy.subscribe(obj -> {
            InviteActivityBean bean = (InviteActivityBean) obj;
            // bean.status picks the on or off label, and the plans replace whatever the adapter
            // held.
            activityText.setText(bean.status ? R.string.app_invite_activity_on : R.string.app_invite_activity_off);
            adapter.setList(bean.plans);
        }, new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));
    }

    @Override
    public void onClick(View view) {
        // Makes ThrottleClickListener's default onClick the one in effect. That default is what
        // leads taps on to onThrottleClick, which the dialogs rely on too.
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public void onThrottleClick(View v) {
        int id = v.getId();
        IToast toast = CentralHub.getService(IToast.class);
        if (id == R.id.btn_copy) {
            // Copies whatever the code view shows at tap time, then confirms with a toast.
            ClipboardUtils.copyText(codeText.getText());
            toast.showStringRes(R.string.app_common_copied);
        } else if (id == R.id.tv_rule) {
            InviteActivityRuleDialog dialog = new InviteActivityRuleDialog(this, getString(R.string.app_invite_activity_rule));
            dialog.listener = new RepositoryTaskHandler(0);
            dialog.show();
        } else if (id == R.id.btn_save) {
            // The error consumer drops a PermissionException silently and toasts any other error.
            InviteActionDispatcher dispatcher = new InviteActionDispatcher(0);
            // The card is drawn to a bitmap now, on the main thread, before the dispatcher's
            // Single starts; later changes to the card do not reach the saved image.
            Single saved = ((Single) dispatcher.apply(ImageUtils.view2Bitmap(cardLayout)))
                    .observeOn(AndroidSchedulers.mainThread());
            SingleSubscribeProxy proxy = (SingleSubscribeProxy) ConfigManager.bindToLifecycle(getLifecycle(),
                    Lifecycle.Event.ON_DESTROY, saved);
            // The dispatcher is also the error consumer, so the same object that started the save
            // decides which failures are shown.
            proxy.subscribe(uri -> toast.showStringRes(R.string.app_invite_saved), dispatcher);
        }
    }
}
