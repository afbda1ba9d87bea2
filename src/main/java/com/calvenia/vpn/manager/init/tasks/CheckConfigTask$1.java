package com.calvenia.vpn.manager.init.tasks;

import androidx.activity.ComponentActivity;

import com.calvenia.vpn.ui.common.CommonWhiteDialog;

/**
 * Error dialog of the config load step.
 */
class CheckConfigTask$1 extends CommonWhiteDialog {
    public final CheckConfigTask owner;

    public CheckConfigTask$1(CheckConfigTask owner, ComponentActivity activity) {
        super(activity);
        this.owner = owner;
    }
}
