/*
 * Bridges text edits to AccountTopController. Only afterTextChanged acts; the other two callbacks
 * are required by TextWatcher and left empty.
 */
package com.calvenia.vpn.ui.login.controller.top;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the inputs of the account-only form; each change re-checks the login button.
 */
class AccountInputWatcher implements TextWatcher {

    public final AccountTopController controller;

    AccountInputWatcher(AccountTopController controller) {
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
        // Runs after every edit, so the button follows the fields keystroke by keystroke.
        controller.refreshButtonState();
    }
}
