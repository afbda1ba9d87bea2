/*
 * Shows the plans on sale in a list, using the message screen's layout with plan rows. initViews
 * sets up the adapter through showList, then subscribes to the repository's plans on the main
 * thread, bound to the activity's lifecycle. When the plans arrive they replace the rows; a
 * failure only shows a toast. showList and bindPlan are static, taking their views and context
 * from their arguments rather than from this activity.
 */
package com.calvenia.vpn.ui.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.core.utils.I18nUtil;
import com.calvenia.datacenter.http.modules.base.trans.shop.beans.PlansBean;
import com.calvenia.datacenter.repository.ShopRepository;
import com.calvenia.datacenter.repository.beans.PlansActivityBean;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.ListDivider;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import callbacks.ToastErrorConsumer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The shop: the plans on sale, each with its name, price, days and buy-VIP activity desc.
 */
public class ShopActivity extends BaseActivity {

    public CommonNavView navView;
    public RecyclerView recyclerView;
    public TextView emptyText;
    public BaseQuickAdapter adapter;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_message;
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
        recyclerView = findViewById(R.id.rv_content);
        emptyText = findViewById(R.id.tv_empty);

        navView.setTitle(getString(R.string.app_shop_title));

        // Each item carries a plan together with its activity desc, and convert passes the two on
        // to bindPlan.
        adapter = new BaseQuickAdapter<PlansActivityBean.PlanGoodsActivityBean, BaseViewHolder>(R.layout.app_item_plan) {
            @Override
            protected void convert(@NonNull BaseViewHolder holder, PlansActivityBean.PlanGoodsActivityBean item) {
                bindPlan(holder, item.plan, item.desc);
            }
        };
        showList(recyclerView, adapter);
        // The empty text is hidden until the plans arrive, so an empty state is never shown while
        // loading.
        emptyText.setVisibility(View.GONE);

        Single single = ShopRepository.getInstance().getPlans().observeOn(AndroidSchedulers.mainThread());
        SingleSubscribeProxy proxy = ConfigManager.bindToLifecycle(getLifecycle(),
                Lifecycle.Event.ON_DESTROY, single);
        proxy.subscribe(plansBean -> {
            adapter.setList(((PlansActivityBean) plansBean).plans);
            // The empty check reads the adapter's data after setList, so a null or empty plans
            // list both end with the empty text shown.
            emptyText.setVisibility(adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
        }, new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));
    }

    /**
     * The layout manager and divider take their context from the RecyclerView itself, so any
     * screen can call this without passing its activity.
     */
    public static void showList(RecyclerView recyclerView, BaseQuickAdapter adapter) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new ListDivider(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * One plan row; the desc line is hidden when desc is null.
     */
    public static void bindPlan(BaseViewHolder holder, PlansBean.PlanGoodsBean plan, String desc) {
        holder.setText(R.id.tv_name, plan.getName());
        // The price always has two decimals; for example, 9.9 shows as "9.90".
        holder.setText(R.id.tv_price, I18nUtil.format("%.2f", plan.getPrice()));
        // The day count is put into the app_shop_days string resource, through the row view's own
        // context.
        holder.setText(R.id.tv_days, holder.itemView.getContext().getString(R.string.app_shop_days, plan.getDays()));
        holder.setText(R.id.tv_desc, desc);
        // Only a null desc hides the line; an empty string still leaves an empty, visible line.
        holder.setGone(R.id.tv_desc, desc == null);
    }
}
