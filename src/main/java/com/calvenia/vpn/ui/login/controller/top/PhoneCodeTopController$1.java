package com.calvenia.vpn.ui.login.controller.top;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the phone input of the phone-code form; each change re-checks the login button.
 */
class PhoneCodeTopController$1 implements TextWatcher {

    public final PhoneCodeTopController controller;

    PhoneCodeTopController$1(PhoneCodeTopController controller) {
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
