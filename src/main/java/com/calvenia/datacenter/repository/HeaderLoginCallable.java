package com.calvenia.datacenter.repository;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IHttpHeader;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.operators.single.SingleFlatMap;
import io.reactivex.internal.operators.single.SingleMap;

import java.util.concurrent.Callable;

/**
 * Registration request whose body is built from the shared HTTP headers plus four caller strings.
 * The headers must be resolved before the request exists.
 */
public final class HeaderLoginCallable implements Callable {

    public final VerifyRepository repository;
    public final String primary;
    public final String secondary;
    public final String tertiary;
    public final String quaternary;
    public final int mode;

    public HeaderLoginCallable(final VerifyRepository repository, final String primary, final String secondary, final String tertiary, final String quaternary, final int mode) {
        this.mode = mode;
        this.repository = repository;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }

    @Override
    public final Object call() {
        // Mode 0 here registers by phone (RegisterRequestMapper 1), any other mode by account
        // (RegisterRequestMapper 0). The two numberings run opposite ways.
        switch (mode) {
            case 0:
                return prepareRegisterByPhone();
            default:
                return prepareRegisterByAccount();
        }
    }

    private SingleFlatMap prepareRegisterByAccount() {
        // Headers come from the IHttpHeader service first. The request mapper is only reached
        // after they arrive.
        Single headers = CentralHub.getService(IHttpHeader.class)
                .createHeaderSingle()
                .observeOn(AndroidSchedulers.mainThread());
        // The four strings reach the mapper in constructor order, so reordering the fields changes
        // the request.
        Single request = new SingleFlatMap<>(headers,
                new RegisterRequestMapper(0, primary, secondary, tertiary, quaternary))
                .observeOn(AndroidSchedulers.mainThread());
        Single mapped = new SingleFlatMap<>(request, new RepositoryMapper(repository, 8))
                .observeOn(AndroidSchedulers.mainThread());
        // Codes 8, 4 and 9 belong to this flow and 10, 5 and 11 to the phone flow. They must stay
        // paired with their own request mode.
        SingleMap handled = new SingleMap<>(mapped, new RepositoryTaskHandler(4));
        return new SingleFlatMap<>(handled, new RepositoryMapper(repository, 9));
    }

    private SingleFlatMap prepareRegisterByPhone() {
        Single headers = CentralHub.getService(IHttpHeader.class)
                .createHeaderSingle()
                .observeOn(AndroidSchedulers.mainThread());
        Single request = new SingleFlatMap<>(headers,
                new RegisterRequestMapper(1, primary, secondary, tertiary, quaternary))
                .observeOn(AndroidSchedulers.mainThread());
        Single mapped = new SingleFlatMap<>(request, new RepositoryMapper(repository, 10))
                .observeOn(AndroidSchedulers.mainThread());
        SingleMap handled = new SingleMap<>(mapped, new RepositoryTaskHandler(5));
        return new SingleFlatMap<>(handled, new RepositoryMapper(repository, 11));
    }
}
