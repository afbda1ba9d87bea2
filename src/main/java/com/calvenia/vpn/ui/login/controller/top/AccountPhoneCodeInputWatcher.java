/*
 * Forwards every finished edit to AccountPhoneCodeTopController; the before and during callbacks
 * of TextWatcher stay empty.
 */
package com.calvenia.vpn.ui.login.controller.top;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the inputs of the combined form; each change re-checks the login button for the
 * current mode.
 */
class AccountPhoneCodeInputWatcher implements TextWatcher {

    public final AccountPhoneCodeTopController controller;

    AccountPhoneCodeInputWatcher(AccountPhoneCodeTopController controller) {
        this.controller = controller;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The controller reads phoneCodeMode itself, so one watcher serves the fields of both
        // forms.
        controller.refreshButtonState();
    }
}
