/*
 * A picker for the access control mode with three rows: allow all apps, allow selected apps, and
 * deny selected apps. The row whose mode equals the one passed in is drawn selected. A tap goes
 * through DialogItemClickListener kind 0 to the listener. The list is built once in initView, so
 * the highlighted mode stays fixed for the life of the dialog.
 */
package com.calvenia.vpn.ui.dialog;

import android.graphics.Rect;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.calvenia.uikit.dialog.KeepStatusBarDialog;
import com.calvenia.uikit.util.SizeUtils;
import com.calvenia.vpn.ui.SettingActivity;
import com.github.kr328.clash.service.model.AccessControlMode;
import com.jsclient.glimmer.R;

import android.view.View;

import java.util.ArrayList;

public class AccessControlModeDialog extends KeepStatusBarDialog {

    public interface Listener {
        /**
         * The mode of the tapped row; DialogItemClickListener kind 0 calls it, then dismisses.
         */
        void onModeSelected(AccessControlMode mode);
    }

    /**
     * One row, holding the mode it stands for, its display label and whether it is the current
     * mode.
     */
    public static class ItemBean {

        public final AccessControlMode mode;
        public final String label;
        public final boolean selected;

        public ItemBean(AccessControlMode mode, String label, boolean selected) {
            this.mode = mode;
            this.label = label;
            this.selected = selected;
        }
    }

    /**
     * The mode that is current when the dialog opens, compared by identity with each row's mode.
     */
    public final AccessControlMode mode;
    public Listener listener;

    public BaseQuickAdapter adapter;

    public AccessControlModeDialog(SettingActivity activity, AccessControlMode mode) {
        super(activity);
        this.mode = mode;
    }

    @Override
    public final int getNavigationBarViewId() {
        return R.id.vw_navi;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_access_control_mode;
    }

    @Override
    public final void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        setFullScreen(true);

        final RecyclerView contentView = findViewById(R.id.rv_content);

        adapter = new BaseQuickAdapter<AccessControlModeDialog.ItemBean, BaseViewHolder>(R.layout.app_item_access_control_mode, null) {
            @Override
            protected final void convert(@NonNull BaseViewHolder holder, AccessControlModeDialog.ItemBean item) {
                holder.setText(R.id.tv_title, item.label);

                // The selected row's icon fills its view. Unselected rows pad it by 4dp on every
                // side, so it draws 8dp smaller in each direction.
                holder.getView(R.id.iv_select).setSelected(item.selected);
                if (item.selected) {
                    holder.getView(R.id.iv_select).setPadding(0, 0, 0, 0);
                } else {
                    holder.getView(R.id.iv_select).setPadding(SizeUtils.dp2px(4), SizeUtils.dp2px(4), SizeUtils.dp2px(4), SizeUtils.dp2px(4));
                }
            }
        };
        adapter.setOnItemClickListener(new DialogItemClickListener(this, 0));

        contentView.setLayoutManager(new LinearLayoutManager(getContext()));
        contentView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // The first row gets 8dp of space above and later rows 14dp, and the last row also
                // gets 8dp below. With three rows: row 0 has top 8, row 1 has top 14, and row 2
                // has top 14 and bottom 8. A single row gets 8 above and 8 below.
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.top = SizeUtils.dp2px(8);
                } else {
                    outRect.top = SizeUtils.dp2px(14);
                }

                if (parent.getChildLayoutPosition(view) == state.getItemCount() - 1) {
                    outRect.bottom = SizeUtils.dp2px(8);
                }
            }
        });
        contentView.setAdapter(adapter);

        // Rows are added in a fixed order; if mode equals none of the three, no row is drawn
        // selected.
        final ArrayList<ItemBean> items = new ArrayList<>(3);

        final AccessControlMode allowAllMode = AccessControlMode.AcceptAll;
        final String allowAllLabel = getContext().getString(R.string.app_setting_access_control_mode_allow_all_apps);
        items.add(new ItemBean(allowAllMode, allowAllLabel, mode == allowAllMode));

        final AccessControlMode allowSelectedMode = AccessControlMode.AcceptSelected;
        final String allowSelectedLabel = getContext().getString(R.string.app_setting_access_control_mode_allow_selected_apps);
        items.add(new ItemBean(allowSelectedMode, allowSelectedLabel, mode == allowSelectedMode));

        final AccessControlMode denySelectedMode = AccessControlMode.DenySelected;
        final String denySelectedLabel = getContext().getString(R.string.app_setting_access_control_mode_deny_selected_apps);
        items.add(new ItemBean(denySelectedMode, denySelectedLabel, mode == denySelectedMode));

        // Handing the list to the adapter runs convert for each row as it is bound.
        adapter.setList(items);
    }
}
