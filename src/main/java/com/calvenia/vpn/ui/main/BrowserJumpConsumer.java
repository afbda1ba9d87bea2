/*
 * Turns a deferred result into navigation. With kind 0, target must be a banner's browser entry
 * and the accepted value a CredentialsBean; its token is added as a token query parameter to the
 * jump path, and the resulting URI is opened. Any other kind treats target as a ConfigBean and
 * opens its common-problem URL in a web view, ignoring the accepted value.
 */
package com.calvenia.vpn.ui.main;

import android.net.Uri;

import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.hall.beans.BannersV2Bean;
import com.calvenia.datacenter.http.modules.base.user.passport.h5.beans.CredentialsBean;
import com.calvenia.vpn.service.RouterImpl;

import io.reactivex.functions.Consumer;

public final class BrowserJumpConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public BrowserJumpConsumer(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void accept(Object obj) {
        // Both casts depend on kind, so a mismatched target or value throws ClassCastException.
        switch (kind) {
            case 0: {
                BannersV2Bean.BannerBean.BrowserBean browser = (BannersV2Bean.BannerBean.BrowserBean) target;
                CredentialsBean credentials = (CredentialsBean) obj;
                Uri uri = Uri.parse(browser.getJump_path()).buildUpon()
                        .appendQueryParameter("token", credentials.getToken())
                        .build();
                RouterImpl.getInstance().openUri(uri);
                return;
            }
            default: {
                ConfigBean config = (ConfigBean) target;
                RouterImpl.getInstance().openWebView(config.getCommon_problem_url(), null);
                return;
            }
        }
    }
}
