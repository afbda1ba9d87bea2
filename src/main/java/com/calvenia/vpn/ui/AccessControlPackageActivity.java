/*
 * Lets the user pick installed apps for access control and hands the chosen package names back to
 * the caller. Installed packages are loaded on an IO thread into ItemBean rows whose selected flag
 * starts from the set saved in ServiceStore, and the result lands on the main thread to fill both
 * allItems and the adapter. Tapping a row flips that ItemBean in place, and the search box swaps
 * in a label-filtered view of the same objects. A back press or the nav view's listener calls
 * returnSelection, which collects every selected name and finishes with RESULT_OK.
 */
package com.calvenia.vpn.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.github.kr328.clash.service.store.ServiceStore;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AccessControlPackageActivity extends BaseActivity {

    /**
     * Result extra key, built from LoginActivity's class name plus ".packages"; a caller must read
     * the result with this same constant.
     */
    public static final String EXTRA_PACKAGES = LoginActivity.class.getName() + ".packages";

    public CommonNavView navView;

    public EditText searchInput;

    public RecyclerView recyclerView;

    public BaseQuickAdapter adapter;

    public ServiceStore serviceStore;

    /**
     * Full loaded list, shared by filterItems and returnSelection. It stays an empty immutable
     * list until loading succeeds, so a back press before then returns no packages.
     */
    public List allItems = Collections.emptyList();

    /**
     * One row of the list. The same instance sits in allItems and in any filtered list, so its
     * mutable selected flag is the single record of the user's choice.
     */
    public static class ItemBean {

        public final String packageName;

        public final String appLabel;

        public final Drawable icon;

        public boolean selected;

        public ItemBean(final String packageName,
                        final String appLabel,
                        final Drawable icon,
                        final boolean selected) {
            this.packageName = packageName;
            this.appLabel = appLabel;
            this.icon = icon;
            this.selected = selected;
        }

    }

    @Override
    public final int getNaviViewId() {
        return R.id.vw_navi;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_access_control_package;
    }

    @Override
    public final int getStatusViewId() {
        return R.id.vw_status;
    }

    @Override
    public final boolean readIntentExtras(final Bundle savedInstanceState) {
        final boolean result = super.readIntentExtras(savedInstanceState);
        if (!result) {
            return false;
        }
        // Created only when the base check passes. The loader in initViews reads the saved
        // selection from it, so it must be set before that loader runs.
        serviceStore = new ServiceStore(this);
        return true;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        navView = findViewById(R.id.cnv_nav);
        searchInput = findViewById(R.id.et_search);
        recyclerView = findViewById(R.id.rv_content);

        // Both the nav view's listener and the system back press return the selection, so leaving
        // the screen either way reports it.
        navView.setListener(() -> returnSelection());
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                returnSelection();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the adapter field when the text changes, by which time initViews has
                // assigned it. Each keystroke re-filters from allItems rather than from the
                // previous result.
                adapter.setDiffNewData(filterItems(s.toString()));
                // Back to the top of the filtered list.
                recyclerView.scrollToPosition(0);
            }
        });

        adapter = new BaseQuickAdapter<ItemBean, BaseViewHolder>(R.layout.app_item_access_control_package, null) {

            @Override
            protected void convert(final BaseViewHolder holder, final ItemBean item) {
                holder.setImageDrawable(R.id.iv_icon, item.icon);
                holder.setText(R.id.tv_name, item.appLabel);
                holder.setText(R.id.tv_package_name, item.packageName);
                holder.getView(R.id.iv_select).setSelected(item.selected);
            }

        };
        // Rows are matched by package name and treated as unchanged when their selected flag
        // matches, letting setDiffNewData update only the rows that differ.
        adapter.setDiffCallback(new DiffUtil.ItemCallback<ItemBean>() {
            @Override
            public boolean areItemsTheSame(ItemBean oldItem, ItemBean newItem) {
                return oldItem.packageName.equals(newItem.packageName);
            }

            @Override
            public boolean areContentsTheSame(ItemBean oldItem, ItemBean newItem) {
                return oldItem.selected == newItem.selected;
            }
        });
        adapter.setOnItemClickListener((quickAdapter, view, position) -> {
            final ItemBean item = (ItemBean) quickAdapter.getItem(position);
            // The flag is changed on the shared ItemBean, so the choice survives filter changes;
            // notifyItemChanged rebinds the row so iv_select shows the new state.
            item.selected = !item.selected;
            quickAdapter.notifyItemChanged(position);
        });
        recyclerView.setAdapter(adapter);
        // With no item animator, a toggle redraws at once without the default change animation.
        recyclerView.setItemAnimator(null);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Installed apps are read off the main thread and delivered back on it
        final Single<List<ItemBean>> loadPackages = Single.create((SingleOnSubscribe<List<ItemBean>>) emitter -> {
            final PackageManager packageManager = getPackageManager();
            // Runs on the IO scheduler. The saved set only seeds each row's initial selected flag
            // and is not written back here.
            final Set<String> selectedPackages = serviceStore.getAccessControlPackages();

            final List<ItemBean> items = new ArrayList<>();
            // Flag 0 asks for basic package info. Label and icon are loaded per app in this loop,
            // which is why the whole pass is kept off the main thread.
            for (final PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
                final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                items.add(new ItemBean(
                        packageInfo.packageName,
                        applicationInfo.loadLabel(packageManager).toString(),
                        applicationInfo.loadIcon(packageManager),
                        selectedPackages.contains(packageInfo.packageName)));
            }
            emitter.onSuccess(items);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // Passed to ConfigManager.bindToLifecycle with ON_DESTROY. A load error goes to the toast
        // service's showError, and the list is left as it was.
        final SingleSubscribeProxy<List<ItemBean>> proxy =
                ConfigManager.bindToLifecycle(getLifecycle(), Lifecycle.Event.ON_DESTROY, loadPackages);
        final IToast toast = CentralHub.getService(IToast.class);
        proxy.subscribe(items -> {
            allItems = items;
            adapter.setDiffNewData(items);
        }, toast::showError);
    }

    public final void returnSelection() {
        final ArrayList selected = new ArrayList();

        // Walks allItems rather than the filtered list, so apps hidden by the current search still
        // count if they were selected earlier.
        for (final ItemBean p : (List<ItemBean>) allItems) {
            if (p.selected) {
                selected.add(p.packageName);
            }
        }

        final Intent intent = new Intent();
        intent.putStringArrayListExtra(EXTRA_PACKAGES, selected);
        // RESULT_OK is set even when nothing is selected, in which case the extra holds an empty
        // list.
        setResult(RESULT_OK, intent);
        finish();
    }

    public final List filterItems(final String keyword) {
        // An empty keyword returns allItems itself rather than a copy.
        if (keyword.isEmpty()) {
            return (List) allItems;
        }

        final ArrayList items = new ArrayList();

        for (final ItemBean item : (List<ItemBean>) allItems) {
            // Case-insensitive substring match on the label only, using the default locale. For
            // example, keyword "MA" keeps "Maps" and "Gmail", while a match on the package name
            // alone does not count.
            if (item.appLabel.toLowerCase().contains(keyword.toLowerCase())) {
                items.add(item);
            }
        }
        return (List) items;
    }

}
