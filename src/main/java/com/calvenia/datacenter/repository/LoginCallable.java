/*
 * Builds, without subscribing, a one-shot login chain for the caller to run. call() picks an
 * endpoint from mode, posts payload as the only parameter and parses the reply into that
 * endpoint's bean. It then passes the result on the main thread through a repository mapper, a
 * task handler and a second repository mapper. The two chains differ only in path, bean class and
 * their three codes.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.LoginByDypnsBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.LoginByGoogleBean;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.operators.single.SingleFlatMap;
import io.reactivex.internal.operators.single.SingleMap;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * 封装登录网络请求的可调用对象。
 * mode为0时调用loginByGoogle接口，否则调用loginByDypns接口。
 */
public final class LoginCallable implements Callable {
    public final VerifyRepository repository;

    public final String payload;

    /**
     * Any value other than 0, including a negative one, selects the loginByDypns chain.
     */
    public final int mode;

    public LoginCallable(final VerifyRepository repository, final String payload, final int mode) {
        this.mode = mode;
        this.repository = repository;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        // Nothing is sent here; the returned chain makes the request only once it is subscribed.
        switch (mode) {
            case 0:
                return prepareLoginByGoogle();
            default:
                return prepareLoginByDypns();
        }
    }

    /**
     * 调用谷歌登录接口
     */
    private SingleFlatMap prepareLoginByGoogle() {
        final HashMap params = new HashMap<>();
        params.put("payload", payload);

        HttpBuilder builder = new HttpBuilder("/api/user/passport/loginByGoogle");
        builder.params = params;
        Single response = builder.request(LoginByGoogleBean.class).observeOn(AndroidSchedulers.mainThread());
        // Codes 18, 9 and 19 go with this endpoint and 15, 7 and 16 with loginByDypns; they are
        // passed unchanged to the shared mapper and handler classes, so each set must stay with
        // its own chain.
        Single mapped = new SingleFlatMap<>(response, new RepositoryMapper(repository, 18))
                .observeOn(AndroidSchedulers.mainThread());
        SingleMap handled = new SingleMap<>(mapped, new RepositoryTaskHandler(9));
        return new SingleFlatMap<>(handled, new RepositoryMapper(repository, 19));
    }

    /**
     * 调用loginByDypns登录接口
     */
    private SingleFlatMap prepareLoginByDypns() {
        final HashMap params = new HashMap<>();
        params.put("payload", payload);

        HttpBuilder builder = new HttpBuilder("/api/user/passport/loginByDypns");
        builder.params = params;
        Single response = builder.request(LoginByDypnsBean.class).observeOn(AndroidSchedulers.mainThread());
        Single mapped = new SingleFlatMap<>(response, new RepositoryMapper(repository, 15))
                .observeOn(AndroidSchedulers.mainThread());
        SingleMap handled = new SingleMap<>(mapped, new RepositoryTaskHandler(7));
        return new SingleFlatMap<>(handled, new RepositoryMapper(repository, 16));
    }
}
