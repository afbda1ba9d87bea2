/*
 * One Consumer class serves two screens: owner is cast to the screen matching kind and obj to that
 * screen's answer type, so pairing a kind with the wrong owner or answer fails with
 * ClassCastException on success.
 */
package com.calvenia.vpn.ui;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.core.utils.I18nUtil;
import com.calvenia.datacenter.http.modules.base.user.account.beans.BalanceBean;
import com.jsclient.glimmer.R;

import io.reactivex.functions.Consumer;

/**
 * Success consumer of the account screens, switched on kind. Kind 1 (AccountActivity) shows the
 * wallet balance; kind 2 (ChangePasswordActivity) confirms the new password and closes the screen.
 */
public final class PasswordUpdateSuccessConsumer implements Consumer {
    public final int kind;
    public final Object owner;

    public PasswordUpdateSuccessConsumer(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            // owner must be an AccountActivity whose walletValueView is already bound.
            case 1: {
                // Balance answer of /api/user/account/balance, shown with two decimals.
                BalanceBean balanceBean = (BalanceBean) obj;
                ((AccountActivity) owner).walletValueView.setText(I18nUtil.format("%.2f", balanceBean.getBalance()));
                return;
            }
            // Every kind other than 1 takes this branch, and obj is ignored.
            default: {
                ChangePasswordActivity activity = (ChangePasswordActivity) owner;
                CentralHub.getService(IToast.class).showStringRes(R.string.app_change_password_success);
                // The toast goes through the IToast service and is shown before the screen closes.
                activity.finish();
                return;
            }
        }
    }
}
