package com.calvenia.vpn.ui.login.controller.top;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the password input of the combined form; each change re-checks the login button for the
 * current mode.
 */
class AccountPhoneCodeTopController$3 implements TextWatcher {

    public final AccountPhoneCodeTopController controller;

    AccountPhoneCodeTopController$3(AccountPhoneCodeTopController controller) {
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
        controller.refreshButtonState();
    }
}
