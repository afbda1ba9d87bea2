/*
 * Shows the account log as a list with pull-to-refresh and load-more. Both gestures go to
 * RefreshLoadListener, and autoRefresh starts the first load. loadLogs requests pages of 20
 * entries from the account logs endpoint, passing an optional last id as a cursor.
 */
package com.calvenia.vpn.ui;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.account.beans.LogsBean;
import com.calvenia.datacenter.services.download.DownloadTaskCallback;
import com.calvenia.uikit.activity.BaseActivity;
import com.jsclient.glimmer.R;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.SingleSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;

public class BalanceDetailActivity extends BaseActivity {

    public SmartRefreshLayout refreshLayout;
    public RecyclerView recyclerView;

    public static final int INITIAL_VALUE = 0;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_balance_detail;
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

        refreshLayout = findViewById(R.id.srl_refresh);
        recyclerView = findViewById(R.id.rv_content);

        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        // One listener class serves both refresh and load-more, with a separate instance for each.
        refreshLayout.setOnRefreshListener(new RefreshLoadListener(this));
        refreshLayout.setOnLoadMoreListener(new RefreshLoadListener(this));

        adapter = new BalanceDetailAdapter(R.layout.app_item_balance_detail, INITIAL_VALUE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ListDivider(this));
        recyclerView.setAdapter(adapter);

        // Starts a refresh as soon as the views exist, so the list fills without the user pulling.
        refreshLayout.autoRefresh();
    }

    /**
     * A null lastId sends no cursor; a non-null one is sent as last_id. Either way num fixes the
     * page size at 20.
     */
    public final void loadLogs(Long lastId) {
        HashMap<String, Object> data = new HashMap<>();
        if (lastId != null) {
            data.put("last_id", lastId);
        }
        data.put("num", 20);

        HttpBuilder builder = new HttpBuilder("/api/user/account/logs");
        builder.params = data;
        // doFinally runs after success and after error alike. AutoDispose drops the subscription
        // at ON_DESTROY, so no result reaches a destroyed activity.
        SingleSubscribeProxy<?> proxy = (SingleSubscribeProxy<?>) builder.request(LogsBean.class)
                      .observeOn(AndroidSchedulers.mainThread())
                      .doFinally(new LogsFinallyAction(this, 0))
                      .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getLifecycle(), Lifecycle.Event.ON_DESTROY)));
        // lastId is handed to the success callback together with this activity; errors go to the
        // central toast service's showError.
        proxy.subscribe(new DownloadTaskCallback(9, this, lastId),
                        CentralHub.getService(IToast.class)::showError);
    }

    public BaseQuickAdapter adapter;
}
