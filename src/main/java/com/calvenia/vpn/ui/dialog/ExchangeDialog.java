/*
 * Reads a card code and posts it as code to the card-exchange endpoint. On success it toasts, asks
 * AccountManager to reload the account info and closes. The request Disposable is shared by the
 * click handler, which ignores taps while a post is pending, and by onStop, which disposes it.
 * Failures are shown with IToast.showError and leave the dialog open for another code.
 */
package com.calvenia.vpn.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.manager.AccountManager;
import com.calvenia.uikit.dialog.BaseDialog;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.jsclient.glimmer.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

/**
 * Redeems a card code. On success the account info is reloaded (the redeemed time or traffic
 * shows on the account views) and the dialog closes.
 */
public class ExchangeDialog extends BaseDialog implements ThrottleClickListener {

    public EditText codeInput;
    /**
     * Holds the last post. A subscription that has succeeded or failed reports itself disposed, so
     * the guard below only blocks while the post is in flight.
     */
    public Disposable request;

    public ExchangeDialog(Activity activity) {
        super(activity);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_exchange;
    }

    @Override
    public final void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        codeInput = findViewById(R.id.et_code);
        final Button cancelButton = findViewById(R.id.btn_cancel);
        final Button confirmButton = findViewById(R.id.btn_confirm);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public final void onThrottleClick(View view) {
        final int id = view.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_confirm) {
            // Trimming means a code of only spaces is treated as empty and never sent.
            final String code = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                CentralHub.getService(IToast.class).showStringRes(R.string.app_exchange_dialog_code_empty);
                return;
            }
            // One request at a time.
            if (request != null && !request.isDisposed()) {
                return;
            }
            final HashMap<String, String> params = new HashMap<>();
            params.put("code", code);
            final HttpBuilder builder = new HttpBuilder("/api/trans/shop/card/exchange");
            builder.body = params;
            // The success order is toast, then the account reload, then dismiss. The result value
            // itself is never read.
            request = builder.post(Object.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        CentralHub.getService(IToast.class).showStringRes(R.string.app_exchange_dialog_success);
                        AccountManager.getInstance().refreshAccountInfo();
                        dismiss();
                    }, error -> CentralHub.getService(IToast.class).showError(error));
        }
    }

    /**
     * A request still running when the dialog closes is dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (request != null) {
            request.dispose();
        }
    }
}
