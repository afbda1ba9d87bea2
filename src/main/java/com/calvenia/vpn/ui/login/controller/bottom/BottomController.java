/*
 * The constructor sets up the third-party sign-in icons, and each tap drives one sign-in as an rx
 * Single. Each flow wraps an asynchronous callback API in Single.create, switches to the main
 * thread and binds to the owner's lifecycle so it is disposed at ON_DESTROY. It then hands the
 * result to a LoginResultHandler or the failure to InviteActionDispatcher. The only state kept
 * between taps is the shared one-tap helper, whose listener each attempt replaces.
 */
package com.calvenia.vpn.ui.login.controller.bottom;

import android.os.CancellationSignal;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.lifecycle.Lifecycle;

import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.repository.RepositoryTaskHandler;
import com.calvenia.third.login.LoginException;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.ui.invite.controller.InviteActionDispatcher;
import com.calvenia.vpn.ui.login.LoginActivity;
import com.calvenia.vpn.ui.login.LoginResultHandler;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.jsclient.glimmer.R;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Bottom row of the login screen (ll_bottom_login): the third-party sign-ins.
 * <ul>
 * <li>Google: Credential Manager with a Google ID option → RepositoryTaskHandler 13-15 (Firebase
 * sign-in, Firebase ID token) → LoginResultHandler 12 (/api/user/passport/loginByGoogle).</li>
 * <li>One-tap: the carrier number-verification SDK gives a token → LoginResultHandler 8
 * (/api/user/passport/loginByDypns). Shown only when the SDK says the network supports it.</li>
 * </ul>
 * "Not registered" answers of both go on to registration in LoginResultHandler 1 / 11. Errors of the
 * sign-in step go to InviteActionDispatcher 2, which stays silent when the user cancelled
 * (LoginException code 1).
 */
public class BottomController {

    /**
     * Implemented by LoginActivity; no callback is needed, the controller reaches the activity
     * directly.
     */
    public interface Listener {
    }

    /**
     * LoginException code for a sign-in the user cancelled (silent in InviteActionDispatcher 2).
     */
    public static final int CODE_CANCELED = 1;

    /**
     * LoginException code for any other failed sign-in step (toasted).
     */
    public static final int CODE_FAILED = 0;

    /**
     * How long the one-tap SDK may take to get its token, in ms.
     */
    public static final int ONE_TAP_TIMEOUT = 5000;

    /**
     * owner supplies the lifecycle that ends both sign-ins. activity supplies views, strings, the
     * Credential Manager context and the SDK context.
     */
    public final LoginActivity owner;
    public final LoginActivity activity;
    public final ConfigBean configBean;
    public final InfoBean infoBean;

    public final LinearLayout bottomLoginLayout;
    public final View googleView;
    public final View oneTapView;

    /**
     * true when no option is shown; LoginActivity then hides the row and the "other" label.
     */
    public boolean isEmpty;

    public BottomController(LoginActivity owner, LoginActivity activity, ConfigBean configBean, InfoBean infoBean) {
        this.owner = owner;
        this.activity = activity;
        this.configBean = configBean;
        this.infoBean = infoBean;

        bottomLoginLayout = activity.findViewById(R.id.ll_bottom_login);
        googleView = activity.findViewById(R.id.iv_login_google);
        oneTapView = activity.findViewById(R.id.iv_login_one_tap);

        // Google sign-in goes through Credential Manager, which is always present.
        googleView.setVisibility(View.VISIBLE);
        googleView.setOnClickListener((ThrottleClickListener) view -> loginByGoogle());

        // The helper is built and keyed here once, just to ask whether the current network allows
        // one-tap; the icon's visibility is set from this answer only here.
        boolean oneTapAvailable = getOneTapHelper().checkEnvAvailable();
        oneTapView.setVisibility(oneTapAvailable ? View.VISIBLE : View.GONE);
        oneTapView.setOnClickListener((ThrottleClickListener) view -> loginByOneTap());

        // googleView was made visible above, so this comes out false unless that line changes.
        isEmpty = googleView.getVisibility() != View.VISIBLE && oneTapView.getVisibility() != View.VISIBLE;
    }

    /**
     * Google: pick an account, then Firebase sign-in and its ID token; the token is the payload of
     * the server login (LoginResultHandler 12).
     */
    public final void loginByGoogle() {
        // Single.create defers the credential request until the subscribe below, so nothing is
        // asked before the subscription exists.
        Single credential = Single.<GetCredentialResponse>create(this::requestGoogleCredential);
        // flatMap is used because RepositoryTaskHandler 13 answers with another Single. The
        // credential response does not reach the subscriber, only what that Single emits.
        Single token = credential
                .flatMap(new RepositoryTaskHandler(13))
                .observeOn(AndroidSchedulers.mainThread());
        ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(owner.getLifecycle(), Lifecycle.Event.ON_DESTROY, token))
                .subscribe(
                        new LoginResultHandler(activity, 12),
                        new InviteActionDispatcher(2));
    }

    /**
     * Asks Credential Manager for a Google ID token credential. A user cancel becomes
     * LoginException code 1.
     */
    public final void requestGoogleCredential(SingleEmitter<GetCredentialResponse> emitter) {
        // With the filter off, every Google account on the device is offered, not only ones that
        // signed in to this app before. The server client id is the audience the ID token is
        // issued for.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(activity.getString(R.string.app_google_server_client_id))
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Disposing the Single, as ON_DESTROY does, cancels the pending request through this
        // signal.
        emitter.setCancellable(cancellationSignal::cancel);
        // Callbacks run on the main executor, and the activity is also the context the account
        // picker is shown from.
        CredentialManager.create(activity).getCredentialAsync(
                activity,
                request,
                cancellationSignal,
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        // Ignored if the Single was already disposed.
                        emitter.onSuccess(response);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        if (e instanceof GetCredentialCancellationException) {
                            // Unlike onError, tryOnError does not pass the error to the global
                            // RxJava handler once the Single is disposed. A null message becomes
                            // the text "null".
                            emitter.tryOnError(new LoginException(CODE_CANCELED, String.valueOf(e.getMessage())));
                        } else {
                            emitter.tryOnError(e);
                        }
                    }
                });
    }

    /**
     * One-tap: the SDK shows its own page with the SIM's number; its token is the payload of the
     * server login (LoginResultHandler 8).
     */
    public final void loginByOneTap() {
        // Only the SDK callback is asynchronous here. The switch to the main thread keeps
        // LoginResultHandler there, whatever thread the SDK calls back on.
        Single token = Single.<String>create(this::requestOneTapToken).observeOn(AndroidSchedulers.mainThread());
        ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(owner.getLifecycle(), Lifecycle.Event.ON_DESTROY, token))
                .subscribe(
                        new LoginResultHandler(activity, 8),
                        new InviteActionDispatcher(2));
    }

    /**
     * Emits the token of code 600000; "page shown" (600001) is only a step. A user cancel
     * (700000) becomes LoginException code 1, any other failure code 0.
     */
    public final void requestOneTapToken(SingleEmitter<String> emitter) {
        // This is a shared instance, so the listener set below replaces any earlier attempt's and
        // only the latest tap gets results.
        PhoneNumberAuthHelper helper = getOneTapHelper();
        helper.setAuthListener(new TokenResultListener() {
            @Override
            public void onTokenSuccess(String json) {
                TokenRet ret = TokenRet.fromJson(json);
                if (ResultCode.CODE_START_AUTHPAGE_SUCCESS.equals(ret.getCode())) {
                    // Returns without removing the listener, so the later token or failure still
                    // arrives.
                    return;
                }
                // Closes the SDK's own page before the result is passed on.
                helper.quitLoginPage();
                // The helper is shared: drop this emitter's listener once the result is in.
                helper.setAuthListener(null);
                if (ResultCode.CODE_SUCCESS.equals(ret.getCode())) {
                    emitter.onSuccess(ret.getToken());
                } else {
                    // Any other code arriving through this callback, neither page-shown nor
                    // success, is a plain failure and is toasted by InviteActionDispatcher 2.
                    emitter.tryOnError(new LoginException(CODE_FAILED, String.valueOf(ret.getMsg())));
                }
            }

            @Override
            public void onTokenFailed(String json) {
                TokenRet ret = TokenRet.fromJson(json);
                helper.quitLoginPage();
                helper.setAuthListener(null);
                // Example: a user-cancel code gives CODE_CANCELED, which stays silent; any other
                // code gives CODE_FAILED, which is toasted.
                int code = ResultCode.CODE_ERROR_USER_CANCEL.equals(ret.getCode()) ? CODE_CANCELED : CODE_FAILED;
                emitter.tryOnError(new LoginException(code, String.valueOf(ret.getMsg())));
            }
        });
        // Starts the SDK flow with the listener already in place; the SDK has ONE_TAP_TIMEOUT ms
        // to produce the token.
        helper.getLoginToken(activity, ONE_TAP_TIMEOUT);
    }

    /**
     * The SDK's shared helper, with the app's SDK key set.
     */
    public final PhoneNumberAuthHelper getOneTapHelper() {
        PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.getInstance(activity, null);
        // Set on every call, so both the availability check and each login use a keyed helper.
        helper.setAuthSDKInfo(activity.getString(R.string.app_one_tap_sdk_info));
        return helper;
    }
}
