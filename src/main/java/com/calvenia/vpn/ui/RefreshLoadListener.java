/*
 * One object serves as both the refresh and the load-more listener of BalanceDetailActivity's
 * refresh layout; both paths end in activity.loadLogs, where null means the first page.
 */
package com.calvenia.vpn.ui;

import androidx.annotation.NonNull;

import com.calvenia.datacenter.http.modules.base.user.account.beans.LogsBean;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;

/**
 * Pull-to-refresh and load-more of the balance log. A refresh loads the first page; load-more asks
 * for the page after the last entry shown.
 */
public final class RefreshLoadListener implements OnRefreshListener, OnLoadMoreListener {
    public final BalanceDetailActivity activity;

    public RefreshLoadListener(BalanceDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh(@NonNull RefreshLayout refreshLayout) {
        activity.loadLogs(null);
    }

    @Override
    public final void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        // Assumes the adapter holds only LogsBean.LogBean items; e.g. rows ending with id 38 lead
        // to loadLogs(38).
        List data = activity.adapter.getData();
        // With nothing shown yet, load-more loads the first page.
        Long lastId = data.isEmpty() ? null : ((LogsBean.LogBean) data.get(data.size() - 1)).getId();
        activity.loadLogs(lastId);
    }
}
