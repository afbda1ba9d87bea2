/*
 * Shows the user's agent rebate terms and intro text, kept in step with the AgentManager
 * singleton. initViews draws the manager's cached intro and info, then registers this activity as
 * the manager's listener. onResume asks the manager to refresh, and onRelease clears the listener
 * again. updateInfo chooses one of three layouts (no ratio, single ratio, first plus renewal
 * ratio) and shows either the invite or the customer-service button to match. Every content change
 * ends in updateContentLayout, which pins the buttons either under the intro or to the bottom of
 * the visible area.
 */
package com.calvenia.vpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.core.utils.StringUtil;
import com.calvenia.datacenter.http.modules.base.user.agent.beans.InfoBean;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.SizeUtils;
import com.calvenia.uikit.util.SpanUtils;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.uikit.util.ViewUtils;
import com.calvenia.uikit.view.IconButton;
import com.calvenia.vpn.manager.AgentManager;
import com.calvenia.vpn.service.RouterImpl;
import com.jsclient.glimmer.R;

import java.util.Objects;

public class AgentActivity extends BaseActivity implements ThrottleClickListener, AgentManager.Listener {

    public TextView rebateRatioText;

    public TextView firstRebateRatioText;
    public TextView renewalRebateRatioText;
    public Group rebateRatioGroup;
    public Group doubleRebateRatioGroup;

    public IconButton inviteButton;
    public IconButton serviceButton;
    public TextView rebateDetailText;
    public TextView introText;
    public ConstraintLayout contentLayout;
    public ScrollView contentScrollView;
    /**
     * Last InfoBean drawn by updateInfo, kept so that an unforced call with an equal bean can
     * return without redrawing.
     */
    public InfoBean info;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_agent;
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
        rebateDetailText = findViewById(R.id.tv_rebate_detail);
        contentScrollView = findViewById(R.id.sv_content);
        contentLayout = findViewById(R.id.cl_content);
        rebateRatioText = findViewById(R.id.tv_rebate_ratio);
        rebateRatioGroup = findViewById(R.id.grp_rebate_ratio);
        firstRebateRatioText = findViewById(R.id.tv_rebate_ratio_first);
        renewalRebateRatioText = findViewById(R.id.tv_rebate_ratio_renewal);
        doubleRebateRatioGroup = findViewById(R.id.grp_rebate_ratio_double);
        introText = findViewById(R.id.tv_intro);
        inviteButton = findViewById(R.id.ibtn_invite);
        serviceButton = findViewById(R.id.ibtn_service);

        rebateDetailText.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        serviceButton.setOnClickListener(this);

        updateIntro(AgentManager.getInstance().intro);

        InfoBean infoBean = AgentManager.getInstance().info;
        // force is true so the first draw always happens: with both the cached field and the
        // manager's info still null, Objects.equals would be true and an unforced call would
        // return before showing the "none" state.
        updateInfo(infoBean, true);

        // 监听代理信息更新
        AgentManager.getInstance().listener = this;
    }

    @Override
    public final void updateIntro(String intro) {
        introText.setText(intro);
        updateContentLayout();
    }

    /**
     * Called after every intro or info change, since either can change the content height. It
     * resets the content to wrap its children with both buttons placed below the intro, then waits
     * one layout pass to compare heights.
     */
    public final void updateContentLayout() {
        // Going back to WRAP_CONTENT undoes a height stretched by an earlier pass, so the
        // comparison below measures the current content and not the old fill height.
        ViewUtils.setHeight(contentLayout, ViewGroup.LayoutParams.WRAP_CONTENT);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) inviteButton.getLayoutParams();
        // bottomToBottom and topToBottom are swapped as a pair here and in the listener. Whenever one is set the other is
        // UNSET, so a button never keeps both.
        lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        lp.topToBottom = R.id.tv_intro;
        inviteButton.setLayoutParams(lp);

        lp = (ConstraintLayout.LayoutParams) serviceButton.getLayoutParams();
        lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        lp.topToBottom = R.id.tv_intro;
        serviceButton.setLayoutParams(lp);

        // 处理内容过少时按钮悬浮到顶部的问题
        contentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Example: 900px of content in a 1600px scroll view is stretched to 1600px and
                // both buttons move to its bottom edge; 2000px of content keeps its wrap height
                // and the buttons stay under the intro.
                if (contentLayout.getHeight() < contentScrollView.getHeight()) {
                    ViewUtils.setHeight(contentLayout, contentScrollView.getHeight());

                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) inviteButton.getLayoutParams();
                    lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    inviteButton.setLayoutParams(lp);

                    lp = (ConstraintLayout.LayoutParams) serviceButton.getLayoutParams();
                    lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    serviceButton.setLayoutParams(lp);
                }
            }
        });
    }

    public final void updateInfo(InfoBean infoBean, boolean force) {
        // 无改变，忽略
        if (!force && Objects.equals(info, infoBean)) {
            return;
        }

        // 缓存
        info = infoBean;

        // With no info or no rebate ratio, the single-ratio group shows a fixed "none" string,
        // invite is hidden and customer service is offered instead.
        if (info == null || info.getRebate_ratio() == null) {
            rebateRatioGroup.setVisibility(View.VISIBLE);
            doubleRebateRatioGroup.setVisibility(View.GONE);
            rebateRatioText.setText(R.string.app_agent_rebate_ratio_none);
            inviteButton.setVisibility(View.GONE);
            serviceButton.setVisibility(View.VISIBLE);

            updateContentLayout();
        } else {
            // A first-purchase ratio switches to the two-value layout, in which the plain rebate
            // ratio is shown as the renewal rate.
            if (info.getFirst_rebate_ratio() != null) {
                rebateRatioGroup.setVisibility(View.GONE);
                doubleRebateRatioGroup.setVisibility(View.VISIBLE);

                SpanUtils spanUtils = SpanUtils.with(firstRebateRatioText);
                // Ratios are scaled to percentages, e.g. 0.3 becomes about 30 before
                // StringUtil.formatNumber, and "%" is appended; the formatter decides the printed
                // digits of the float product.
                spanUtils.append(StringUtil.formatNumber(info.getFirst_rebate_ratio() * 100.0f));
                spanUtils.append("%");
                spanUtils.fontSize = SizeUtils.dp2px(12);
                spanUtils.create();

                spanUtils = SpanUtils.with(renewalRebateRatioText);
                spanUtils.append(StringUtil.formatNumber(info.getRebate_ratio() * 100.0f));
                spanUtils.append("%");
                spanUtils.fontSize = SizeUtils.dp2px(12);
                spanUtils.create();

                inviteButton.setVisibility(View.VISIBLE);
                serviceButton.setVisibility(View.GONE);

                updateContentLayout();
            } else {
                rebateRatioGroup.setVisibility(View.VISIBLE);
                doubleRebateRatioGroup.setVisibility(View.GONE);

                // Only the plain rebate ratio exists, so it goes in the single-ratio text with a
                // 20dp font size, where the two-value layout uses 12dp.
                SpanUtils spanUtils = SpanUtils.with(rebateRatioText);
                spanUtils.append(StringUtil.formatNumber(info.getRebate_ratio() * 100.0f));
                spanUtils.append("%");
                spanUtils.fontSize = SizeUtils.dp2px(20);
                spanUtils.create();

                inviteButton.setVisibility(View.VISIBLE);
                serviceButton.setVisibility(View.GONE);

                updateContentLayout();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Hands the click to ThrottleClickListener's default onClick instead of handling the view
        // here; the actions for each view are in onThrottleClick.
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public void onThrottleClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_rebate_detail) {
            RouterImpl router = RouterImpl.getInstance();
            // The intent is built on the application context and started from the current top
            // activity through RouterImpl, not by this activity's own startActivity.
            Intent intent = new Intent(Utils.getApp(), RebateDetailActivity.class);
            router.startActivity(ActivityUtils.getTopActivity(), intent, null); // 返佣明细
        } else if (id == R.id.ibtn_invite) {
            RouterImpl.getInstance().openInvite(); // 去邀请
        } else if (id == R.id.ibtn_service) {
            RouterImpl.getInstance().openCustomerService(); // 联系客服
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so the manager is asked for fresh info and
        // agent data each time the screen comes back to the foreground.
        AgentManager.getInstance().refreshInfo();
        AgentManager.getInstance().refreshAgent();
    }

    @Override
    public final void onRelease() {
        AgentManager.getInstance().listener = null; // 取消监听代理信息更新
    }
}
