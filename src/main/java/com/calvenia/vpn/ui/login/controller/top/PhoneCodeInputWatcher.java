/*
 * Keeps the login button of PhoneCodeTopController in step with the inputs it watches. Only the
 * after-change callback does any work; the other two callbacks stay empty.
 */
package com.calvenia.vpn.ui.login.controller.top;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the inputs of the phone-code form; each change re-checks the login button.
 */
class PhoneCodeInputWatcher implements TextWatcher {

    public final PhoneCodeTopController controller;

    PhoneCodeInputWatcher(PhoneCodeTopController controller) {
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
        // This runs after every edit, typed or set in code, so refreshButtonState always sees the
        // final text of the field.
        controller.refreshButtonState();
    }
}
