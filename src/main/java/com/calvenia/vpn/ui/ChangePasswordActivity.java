/*
 * Lets the user change their password by entering the old and the new one. Text watchers on both
 * inputs keep the confirm button enabled only while neither input is empty. A confirm click checks
 * the new password with ValidUtil and, if it passes, posts both passwords to the update endpoint.
 * The request goes through ConfigManager.checkResult, is observed on the main thread and is bound
 * to the activity lifecycle until ON_DESTROY.
 */
package com.calvenia.vpn.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.beans.UpdatePasswordBean;
import com.calvenia.uikit.activity.BaseActivity;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.util.ValidUtil;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity implements ThrottleClickListener {

    public static final int INITIAL_VALUE = 0;

    @Override
    public final int getLayoutId() {
        return R.layout.app_activity_change_password;
    }

    @Override
    public final int getStatusViewId() {
        return R.id.vw_status;
    }

    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public Button confirmButton;

    @Override
    public final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        oldPasswordInput = findViewById(R.id.et_password_old);
        newPasswordInput = findViewById(R.id.et_password_new);
        confirmButton = findViewById(R.id.btn_confirm);

        // Each watcher acts only after the text has changed and rechecks both fields, so editing
        // either field can enable or disable the button.
        oldPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmEnabled(ChangePasswordActivity.this);
            }
        });
        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmEnabled(ChangePasswordActivity.this);
            }
        });
        confirmButton.setOnClickListener(this);
    }

    /**
     * Static, taking the activity as a parameter; it reads the current contents of both inputs,
     * not the Editable that changed.
     */
    public static void updateConfirmEnabled(ChangePasswordActivity that) {
        boolean isOldEmpty = ConfigManager.isEmpty(that.oldPasswordInput);
        boolean isNewEmpty = ConfigManager.isEmpty(that.newPasswordInput);
        boolean isEnabled = !isOldEmpty && !isNewEmpty;
        that.confirmButton.setEnabled(isEnabled);
    }

    @Override
    public void onClick(View view) {
        ThrottleClickListener.super.onClick(view);
    }

    @Override
    public void onThrottleClick(View v) {
        int id = v.getId();
        // The confirm button is the only view given this listener, so any other id does nothing.
        if (id == R.id.btn_confirm) {
            String oldPassword = ConfigManager.getText(oldPasswordInput);
            String newPassword = ConfigManager.getText(newPasswordInput);
            // Only the new password is checked here. A failing value shows the prompt toast and
            // returns before any request is made, while the old password is sent as typed.
            if (!ValidUtil.isValidPassword(newPassword)) {
                CentralHub.getService(IToast.class).showStringRes(R.string.app_change_password_password_new_prompt);
                return ;
            }

            HashMap<String, Object> data = new HashMap<>();
            data.put("new_password", newPassword);
            data.put("old_password", oldPassword);
            HttpBuilder builder = new HttpBuilder("/api/user/updatePassword");
            builder.params = data;
            // Binding to the lifecycle disposes the request at ON_DESTROY, so the success consumer
            // and the error toast are skipped once the activity is gone.
            SingleSubscribeProxy<?> proxy = ConfigManager.bindToLifecycle(getLifecycle(), Lifecycle.Event.ON_DESTROY,
                    ConfigManager.checkResult(builder.requestResult(UpdatePasswordBean.class))
                            .observeOn(AndroidSchedulers.mainThread()));
            // Success goes to PasswordUpdateSuccessConsumer with this activity; errors reach the
            // toast service's showError.
            proxy.subscribe(new PasswordUpdateSuccessConsumer(this, 2),
                    CentralHub.getService(IToast.class)::showError);
        }
    }
}
