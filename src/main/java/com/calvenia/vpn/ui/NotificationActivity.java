/*
 * Displays a single notice read from the intent. readIntentExtras runs first and accepts the
 * screen only when the base check passes and the "notification" extra holds a notice; initViews
 * then uses notice without a null check, relying on that result.
 */
package com.calvenia.vpn.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.calvenia.datacenter.http.modules.base.hall.beans.NoticesBean;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.vpn.ui.common.CommonNavView;
import com.jsclient.glimmer.R;

/**
 * Shows one notice, handed over as the Parcelable extra "notification": its title in the title bar
 * and its HTML content below. Without a notice the screen closes.
 */
public class NotificationActivity extends BaseActivity {

    /**
     * Request code for starting this screen for a result; the screen returns none.
     */
    public static final int REQUEST_CODE = 1001;

    public static final String EXTRA_NOTIFICATION = "notification";

    public NoticesBean.NoticeBean notice;

    public CommonNavView navView;
    public TextView titleText;
    public TextView contentText;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_notification;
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
    public final boolean readIntentExtras(Bundle savedInstanceState) {
        if (!super.readIntentExtras(savedInstanceState)) {
            return false;
        }
        // getParcelableExtra gives null when the extra is missing, which makes readIntentExtras
        // return false.
        notice = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
        return notice != null;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        navView = findViewById(R.id.cnv_nav);
        titleText = findViewById(R.id.tv_notice_title);
        contentText = findViewById(R.id.tv_content);

        // The navigation bar shows the fixed screen title; the notice's own title goes into
        // tv_notice_title.
        navView.setTitle(getString(R.string.app_notification_title));
        titleText.setText(notice.getTitle());
        String content = notice.getContent();
        // Null content becomes an empty text; otherwise the HTML is parsed in compact mode, which
        // separates block elements with single line breaks.
        contentText.setText(content == null ? "" : Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        // Needed for links in the parsed HTML to respond to taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
