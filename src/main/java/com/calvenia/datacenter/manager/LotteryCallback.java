/*
 * Handles lottery stream results for a LotteryManager: a description is stored and broadcast only
 * when it differs from the stored one, while a start result notifies listeners and passes through
 * unchanged.
 */
package com.calvenia.datacenter.manager;

import com.calvenia.datacenter.http.modules.base.hall.activity.lottery.beans.DescBean;
import com.calvenia.datacenter.http.modules.base.hall.activity.lottery.beans.StartBean;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.Objects;

import java.util.ArrayList;

public final class LotteryCallback implements Consumer, Function {

    public final LotteryManager lotteryManager;

    public LotteryCallback(LotteryManager lotteryManager) {
        this.lotteryManager = lotteryManager;
    }

    @Override
    public final void accept(Object obj) {
        DescBean descBean = (DescBean) obj;
        // An equal description, by equals, leaves the field alone and notifies nobody.
        if (Objects.equals(lotteryManager.desc, descBean)) {
            return;
        }
        lotteryManager.desc = descBean;
        // Iterating a copy lets a listener add or remove listeners during its own callback.
        for (LotteryManager.Listener listener : new ArrayList<LotteryManager.Listener>(lotteryManager.listeners)) {
            listener.onDescChanged(descBean);
        }
    }

    @Override
    public final Object apply(Object obj) {
        StartBean startBean = (StartBean) obj;
        for (LotteryManager.Listener listener : new ArrayList<LotteryManager.Listener>(lotteryManager.listeners)) {
            listener.onStarted();
        }
        return startBean;
    }
}
