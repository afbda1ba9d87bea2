/*
 * Decides at startup whether a verify request is needed and never fails the init chain. If
 * verification is already initialized, nothing is sent. If a token is saved, a VerifyAction with 1
 * is run. With no token, a VerifyAction with 2 runs only when the server config allows guest
 * registration and no auto guest login has happened yet. Errors become an empty Optional, and the
 * result passes through a RepositoryTaskHandler on the main thread.
 */
package com.calvenia.vpn.manager.init.tasks;

import android.text.TextUtils;

import com.calvenia.core.Optional;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.proxy.beans.AppInfo;
import com.calvenia.datacenter.repository.RepositoryTaskHandler;
import com.calvenia.datacenter.repository.SelfRepository;
import com.calvenia.datacenter.repository.VerifyAction;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.datacenter.proxy.ApiConfigProxy;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.operators.single.SingleDoOnSuccess;
import io.reactivex.internal.operators.single.SingleOnErrorReturn;

import java.util.HashMap;

/**
 * 登录检查任务
 */
public class CheckLoginTask extends Task {

    @Override
    public final Single execute(HashMap params) {
        Single single;
        if (VerifyRepository.getInstance().initialized) {
            single = Single.just(Optional.EMPTY);
        } else {
            SelfRepository.getInstance().getClass();
            if (!TextUtils.isEmpty(SelfInfoProxy.getInstance().token)) {
                VerifyRepository repository = VerifyRepository.getInstance();
                single = repository.taskManager.execute(new VerifyAction(repository, 1));
            } else {
                ConfigBean config = ApiConfigProxy.getInstance().config;
                if (config != null && config.isIs_guest_register()) {
                    VerifyRepository.getInstance().getClass();
                    if (!AppProxy.getInstance().appInfo.isHasAutoGuestLoggedIn()) {
                        VerifyRepository repository = VerifyRepository.getInstance();
                        single = repository.taskManager.execute(new VerifyAction(repository, 2));
                    } else {
                        single = Single.just(Optional.EMPTY);
                    }
                } else {
                    single = Single.just(Optional.EMPTY);
                }
            }
        }
        // The auto guest flag is set and saved on every run, whichever branch was chosen and not
        // on success. A guest verify is therefore tried at most once while the saved app info
        // lasts.
        VerifyRepository.getInstance().getClass();
        AppProxy proxy = AppProxy.getInstance();
        AppInfo appBean = proxy.appInfo;
        if (!appBean.isHasAutoGuestLoggedIn()) {
            appBean.setHasAutoGuestLoggedIn(true);
            proxy.save();
        }
        // Any error becomes Optional.EMPTY, so this step always succeeds.
        Single observed = new SingleOnErrorReturn<>(single, null, Optional.EMPTY).observeOn(AndroidSchedulers.mainThread());
        RepositoryTaskHandler handler = new RepositoryTaskHandler(22);
        return new SingleDoOnSuccess<>(observed, handler);
    }
}
