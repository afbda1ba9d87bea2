/*
 * Lets AccountPhoneCodeTopController place its indicator only after the titles have real sizes, by
 * calling moveIndicator from the first global layout pass that is reported on accountTitle's view
 * tree.
 */
package com.calvenia.vpn.ui.login.controller.top;

import android.view.ViewTreeObserver;

/**
 * Waits for the first layout of the titles, then places the indicator under the selected one.
 * Removed at once so it runs only once.
 */
class IndicatorLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final AccountPhoneCodeTopController controller;

    IndicatorLayoutListener(AccountPhoneCodeTopController controller) {
        this.controller = controller;
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed from accountTitle's observer, so it has to be registered on that
        // same observer; removing it before moveIndicator also keeps the layout pass that the move
        // triggers from calling back in.
        controller.accountTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        controller.moveIndicator();
    }
}
