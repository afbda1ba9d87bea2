/*
 * Static glue for RxJava requests made by screens. A request is passed through wrapRequest for the
 * loading dialog and through checkResult, which turns the server's code into a value or an
 * ApiException. bindToLifecycle then subscribes it so it is disposed with the screen. toSingle
 * adapts a Completable to the same Single-based chain, and getText and isEmpty read EditText
 * input.
 */
package com.calvenia.vpn.manager;

import android.text.TextUtils;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;

import com.calvenia.core.Optional;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.uikit.util.LoadingSingleTransformer;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.SingleSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Static helpers shared by the screens: lifecycle binding, request wrapping, result checks and
 * input reading.
 */
public class ConfigManager {

    /**
     * Binds single to lifecycle: the subscription is disposed when event is reached.
     */
    public static <T> SingleSubscribeProxy<T> bindToLifecycle(Lifecycle lifecycle, Lifecycle.Event event, Single<T> single) {
        return single.as(AutoDispose.<T>autoDisposable(AndroidLifecycleScopeProvider.from(lifecycle, event)));
    }

    /**
     * A request started by a user action: shows the loading indicator while it runs.
     */
    public static <T> Single<T> wrapRequest(Single<T> single) {
        // Each call creates its own transformer, so each request has its own dialog state.
        return new LoadingSingleTransformer<T>().apply(single);
    }

    /**
     * The value of a raw request result (HttpBuilder.requestResult): code 0 gives the data, with
     * null data as Optional.EMPTY; any other code fails with ApiException(msg, code, data).
     */
    public static Single checkResult(Single single) {
        // Raw types are used: a value that is not an HttpBuilder.Result throws ClassCastException
        // inside map, which reaches subscribers as onError.
        return single.map(value -> {
            HttpBuilder.Result result = (HttpBuilder.Result) value;
            // Code 0 with data "ok" emits "ok". Code 5 with message m fails with ApiException(m,
            // 5, data).
            if (result.code != 0) {
                throw new ApiException(result.msg, result.code, result.data);
            }
            // Optional.EMPTY takes the place of null because map may not return null in a Single.
            return result.data == null ? Optional.EMPTY : result.data;
        });
    }

    /**
     * A Clash connect or disconnect, as a Single of TRUE once it is done.
     */
    public static Single<Boolean> toSingle(Completable completable) {
        // Completion emits TRUE, and an error from the Completable passes through unchanged.
        return completable.toSingleDefault(Boolean.TRUE);
    }

    public static String getText(EditText editText) {
        CharSequence text = editText.getText();
        // Never returns null; null text gives an empty string.
        return text == null ? "" : text.toString();
    }

    public static boolean isEmpty(EditText editText) {
        // Whitespace-only text counts as not empty.
        return TextUtils.isEmpty(editText.getText());
    }
}
