/*
 * Reads an invite code and posts it as invite_code to the bind-parent endpoint. On success it runs
 * the empty Optional through MultiCallback, then toasts and closes. The request Disposable is
 * shared by the click handler, which refuses a second post while one is pending, and by onStop,
 * which disposes it. Errors are shown with IToast.showError and keep the dialog open.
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
import com.calvenia.common.services.MultiCallback;
import com.calvenia.core.Optional;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.uikit.dialog.BaseDialog;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.jsclient.glimmer.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

/**
 * Binds the logged-in user to an inviter by the inviter's invite code. On success the cached user
 * info is marked bound (MultiCallback kind 22) and the dialog closes.
 */
public class BindDialog extends BaseDialog implements ThrottleClickListener {

    public EditText codeInput;
    /**
     * Holds the last post. RxJava marks a lambda subscription disposed once it succeeds or fails,
     * so a finished request no longer blocks a new tap.
     */
    public Disposable request;

    public BindDialog(Activity activity) {
        super(activity);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_dialog_bind;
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
            // Surrounding spaces are trimmed, so a code of only spaces counts as empty and is
            // rejected before any request.
            final String code = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                CentralHub.getService(IToast.class).showStringRes(R.string.app_bind_dialog_code_empty);
                return;
            }
            // One request at a time.
            if (request != null && !request.isDisposed()) {
                return;
            }
            final HashMap<String, String> params = new HashMap<>();
            params.put("invite_code", code);
            final HttpBuilder builder = new HttpBuilder("/api/user/bindParent");
            builder.body = params;
            final Single bound = builder.post(Object.class)
                    .map(result -> Optional.EMPTY)
                    .flatMap(new MultiCallback(22))
                    .observeOn(AndroidSchedulers.mainThread());
            // Not bound to a lifecycle; onStop is the only place this subscription is cut short.
            request = bound.subscribe(result -> {
                CentralHub.getService(IToast.class).showStringRes(R.string.app_bind_dialog_success);
                dismiss();
            }, error -> CentralHub.getService(IToast.class).showError((Throwable) error));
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
