/*
 * A top-form controller with no behaviour of its own, for when neither account nor phone-code
 * login is offered. Its owner, activity, config and user info are passed straight to
 * BaseTopController.
 */
package com.calvenia.vpn.ui.login.controller.top;

import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.vpn.ui.login.LoginActivity;

/**
 * No account or phone-code login: LoginActivity hides the whole top form (cl_top_login) and shows
 * only the bottom options. The config is null when none has been loaded yet.
 */
public class NoneTopController extends BaseTopController {

    public NoneTopController(LoginActivity owner, LoginActivity activity, ConfigBean configBean, InfoBean infoBean) {
        super(owner, activity, configBean, infoBean);
    }
}
