/*
 * Binds each account log entry to a list row showing its description, its creation time, and a
 * signed amount colored by direction.
 */
package com.calvenia.vpn.ui;

import com.blankj.utilcode.util.LanguageUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.calvenia.core.utils.I18nUtil;
import com.calvenia.datacenter.http.modules.base.user.account.beans.LogsBean;
import com.jsclient.glimmer.R;

import java.text.SimpleDateFormat;
import java.util.Date;

class BalanceDetailAdapter extends BaseQuickAdapter<LogsBean.LogBean, BaseViewHolder> {

    public BalanceDetailAdapter(int layoutResId, int initialValue) {
        super(layoutResId);
    }

    @Override
    public final void convert(BaseViewHolder helper, LogsBean.LogBean item) {
        helper.setText(R.id.tv_desc, item.getDesc());
        // Date treats create_time as epoch milliseconds; the text is formatted in the app's
        // language locale, with a new formatter built for each row.
        helper.setText(R.id.tv_time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                                          LanguageUtils.getAppContextLanguage()).format(new Date(item.getCreate_time())));

        // Zero counts as non-negative, so 0 shows "+0.00" and 12.5 shows "+12.50" in the theme
        // text color; -3 shows "-3.00" in a fixed color, with the minus sign coming from the
        // format itself.
        if (item.getAmount() >= 0) {
            helper.setTextColorRes(R.id.tv_amount, R.color.uikit_color_text);
            helper.setText(R.id.tv_amount, I18nUtil.format("+%.2f", item.getAmount()));
        } else {
            helper.setTextColor(R.id.tv_amount, 0xFFFF3415);
            helper.setText(R.id.tv_amount, I18nUtil.format("%.2f", item.getAmount()));
        }
    }
}
