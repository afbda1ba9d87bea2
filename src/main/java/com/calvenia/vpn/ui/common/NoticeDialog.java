/*
 * A modal dialog that shows one notice: the title as plain text and the content parsed from HTML
 * with clickable links. After the first layout, the content's scroll view is capped at 300dp.
 * Since the dialog is not cancelable, the confirm button is the way out. That button is handled by
 * CommonViewClickListener kind 1, which dismisses only when listener is non-null.
 */
package com.calvenia.vpn.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.calvenia.datacenter.http.modules.base.hall.beans.NoticesBean;
import com.calvenia.uikit.dialog.BaseDialog;
import com.calvenia.uikit.util.SizeUtils;
import com.calvenia.uikit.util.ViewUtils;
import com.jsclient.glimmer.R;

public class NoticeDialog extends BaseDialog {

    public interface Listener {
    }
    
    public final NoticesBean.NoticeBean notice;

    public Listener listener;

    public TextView titleView;
    public TextView contentView;
    public ScrollView scrollView;

    public NoticeDialog(Activity context, NoticesBean.NoticeBean notice) {
        super(context);
        this.notice = notice;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_notice;
    }

    @Override
    public final void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        this.titleView = findViewById(R.id.tv_title);
        this.scrollView = findViewById(R.id.sv_content);
        this.contentView = findViewById(R.id.tv_content);

        final Button confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new CommonViewClickListener(this, 1));

        this.titleView.setText(notice.getTitle());
        // FROM_HTML_MODE_LEGACY separates block elements with blank lines, as the older
        // Html.fromHtml did.
        this.contentView.setText(HtmlCompat.fromHtml(notice.getContent(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        this.contentView.setMovementMethod(LinkMovementMethod.getInstance());

        this.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the height change below, which triggers another layout, does
                // not run this check a second time.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Example: content laid out 450dp tall is cut to 300dp and scrolls inside it,
                // while 200dp of content keeps its own height.
                if (scrollView.getHeight() > SizeUtils.dp2px(300F)) {
                    ViewUtils.setHeightDp(scrollView, 300F);
                }
            }
        });

        setCancelable(false);
    }
}
