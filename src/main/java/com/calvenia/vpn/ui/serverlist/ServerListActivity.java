/*
 * Lists the servers held by ClashServerManager as (label, node) pairs and marks the selected one.
 * initViews fills the list and then registers the activity as a manager listener. After that, a
 * change to the server list reloads the rows and a change of selection rebinds them. onRelease
 * removes the registration. Tapping a row hands the pair to selectServer and closes the screen,
 * and the change of selection then reaches any other listeners.
 */
package com.calvenia.vpn.ui.serverlist;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.ImageUtil;
import com.calvenia.vpn.manager.clash.ClashServerManager;
import com.calvenia.vpn.ui.ListDivider;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.jsclient.glimmer.R;

import java.util.List;
import java.util.Objects;

/**
 * The servers loaded by ClashServerManager, the selected one marked. Tapping a server selects it
 * and closes the screen.
 */
public class ServerListActivity extends BaseActivity implements ClashServerManager.Listener {

    public CommonNavView navView;
    public RecyclerView recyclerView;
    public TextView emptyText;
    public BaseQuickAdapter adapter;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_server_list;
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

        navView.setTitle(getString(R.string.app_server_list_title));

        adapter = new BaseQuickAdapter<Pair<ClashServerManager.AppServersBean.LabelBean, ClashServerManager.AppServersBean.LabelBean.FilterBean.NodeBean>, BaseViewHolder>(R.layout.app_item_server) {
            @Override
            protected void convert(@NonNull BaseViewHolder holder,
                                   Pair<ClashServerManager.AppServersBean.LabelBean, ClashServerManager.AppServersBean.LabelBean.FilterBean.NodeBean> item) {
                ImageView icon = holder.getView(R.id.iv_icon);
                // A bundled icon wins over a URL; with neither the icon is hidden.
                ImageUtil.clear(icon.getContext(), icon);
                // Rows are recycled, so the previous row's picture is dropped before one of the
                // branches below decides what this row shows.
                icon.setImageDrawable(null);
                if (item.first.iconRes != null) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(item.first.iconRes);
                } else if (!TextUtils.isEmpty(item.first.iconUrl)) {
                    icon.setVisibility(View.VISIBLE);
                    ImageUtil.getInstance().load(icon.getContext(), item.first.iconUrl, icon, 0);
                } else {
                    icon.setVisibility(View.GONE);
                }
                holder.setText(R.id.tv_name, item.second.name);
                Pair<ClashServerManager.AppServersBean.LabelBean, ClashServerManager.AppServersBean.LabelBean.FilterBean.NodeBean> selected =
                        ClashServerManager.getInstance().getSelectedServer();
                // A row is marked when its label is the very same object as the selected label and
                // its node name is equal to the selected name. Two nodes with the same name under
                // one label would therefore both be marked.
                holder.getView(R.id.iv_select).setSelected(selected != null
                        && selected.first == item.first && Objects.equals(selected.second.name, item.second.name));
            }
        };
        adapter.setOnItemClickListener((quickAdapter, view, position) -> {
            Pair<ClashServerManager.AppServersBean.LabelBean, ClashServerManager.AppServersBean.LabelBean.FilterBean.NodeBean> item =
                    (Pair<ClashServerManager.AppServersBean.LabelBean, ClashServerManager.AppServersBean.LabelBean.FilterBean.NodeBean>) quickAdapter.getItem(position);
            // Selection goes through the manager, not the adapter; this screen's own check marks
            // update only through the onSelectedServerChanged callback.
            ClashServerManager.getInstance().selectServer(item.first, item.second);
            finish();
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ListDivider(this));
        recyclerView.setAdapter(adapter);

        updateServerList();
        // The registration comes after the first fill, and it stays until onRelease removes it, so
        // the manager keeps a reference to this activity until then.
        ClashServerManager.getInstance().listeners.add(this);
    }

    public final void updateServerList() {
        // getServers must not return null here, because isEmpty below is called on the result
        // without a check.
        List servers = ClashServerManager.getInstance().getServers();
        adapter.setList(servers);
        emptyText.setVisibility(servers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onServerListChanged() {
        updateServerList();
    }

    @Override
    public final void onSelectedServerChanged() {
        // Each row compares itself with the current selection while it binds, so a full rebind is
        // what moves the check mark from the old server to the new one.
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onRelease() {
        // This undoes the listeners.add in initViews, so no callbacks reach this activity after it
        // is released.
        ClashServerManager.getInstance().listeners.remove(this);
    }
}
