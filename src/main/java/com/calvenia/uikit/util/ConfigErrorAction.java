/*
 * Runnable bound to an InitManager; every kind reruns the start-up task at currentIndex.
 */
package com.calvenia.uikit.util;

import com.calvenia.vpn.manager.init.InitManager;

/**
 * Action for a config error during start-up; kind selects what it does.
 */
public final class ConfigErrorAction implements Runnable {

    public final InitManager owner;
    public final int kind;

    public ConfigErrorAction(InitManager owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kind 2 and every other value land in the same branch.
        switch (kind) {
            // Runs the current start-up task (the config check) again.
            case 2:
            default:
                // When currentIndex is -1 nothing runs; otherwise, at index 1 for example, task 1
                // runs again.
                if (owner.currentIndex != -1) {
                    owner.runTask(owner.currentIndex);
                }
                return;
        }
    }
}
