/*
 * Builds the message list screen in initViews and loads it once. The request goes to
 * /api/user/message/list, passes through MessageCallback and then switches to the main thread; the
 * subscription is bound to the lifecycle and disposed at ON_DESTROY, so a late answer never
 * touches a destroyed screen. A success replaces the adapter's list and shows the empty text only
 * for an empty answer; a failure is toasted.
 */
package com.calvenia.vpn.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LanguageUtils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.message.beans.ListBean;
import com.calvenia.datacenter.manager.MessageCallback;
import com.calvenia.datacenter.manager.MessageManager;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import callbacks.ToastErrorConsumer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's messages. Loading the list marks them all as read: MessageCallback sets the unread
 * count to 0 and posts the change, which clears the unread dots.
 */
public class MessageActivity extends BaseActivity {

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

        navView.setTitle(getString(R.string.app_message_title));

        adapter = new BaseQuickAdapter<ListBean.MessageBean, BaseViewHolder>(R.layout.app_item_message) {
            @Override
            protected void convert(@NonNull BaseViewHolder holder, ListBean.MessageBean item) {
                holder.setText(R.id.tv_title, item.getTitle());
                holder.setText(R.id.tv_content, item.getContent());
                // getCreate_time is taken as epoch milliseconds by Date and shown as yyyy-MM-dd
                // HH:mm in the app's chosen language.
                holder.setText(R.id.tv_time, new SimpleDateFormat("yyyy-MM-dd HH:mm",
                        LanguageUtils.getAppContextLanguage()).format(new Date(item.getCreate_time())));
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Draws a line under every row but the last.
        recyclerView.addItemDecoration(new ListDivider(this));
        recyclerView.setAdapter(adapter);
        // Hidden until an answer arrives, so the empty text never shows while loading, and it
        // stays hidden after a failure.
        emptyText.setVisibility(View.GONE);

        loadMessages();
    }

    public final void loadMessages() {
        MessageManager messageManager = MessageManager.getInstance();
        // map comes before observeOn, so MessageCallback runs on the thread the response arrives
        // on, not on the main thread.
        Single single = new HttpBuilder("/api/user/message/list").request(ListBean.class)
                .map(new MessageCallback(messageManager))
                .observeOn(AndroidSchedulers.mainThread());
        SingleSubscribeProxy proxy = ConfigManager.bindToLifecycle(getLifecycle(),
                Lifecycle.Event.ON_DESTROY, single);
        // On failure the adapter is left untouched and the error goes only to ToastErrorConsumer.
        proxy.subscribe(listBean -> {
            List list = ((ListBean) listBean).getList();
            // A null list counts as empty: the adapter is cleared and the empty text shown.
            if (list == null) {
                list = new ArrayList();
            }
            adapter.setList(list);
            emptyText.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        }, new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));
    }
}
