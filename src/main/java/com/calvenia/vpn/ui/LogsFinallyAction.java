/*
 * Runs after each balance log request ends, since doFinally fires on success, error or disposal,
 * so the refresh layout never stays spinning.
 */
package com.calvenia.vpn.ui;

import io.reactivex.functions.Action;

/**
 * doFinally action of the balance log requests, switched on kind. Kind 0 ends the refresh and
 * load-more animations of BalanceDetailActivity, whichever one started the request.
 */
public final class LogsFinallyAction implements Action {
    public final int kind;
    public final BalanceDetailActivity activity;

    public LogsFinallyAction(BalanceDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Every kind, not only 0, lands here; ending both animations covers either gesture.
            default:
                activity.refreshLayout.finishRefresh();
                activity.refreshLayout.finishLoadMore();
                return;
        }
    }
}
