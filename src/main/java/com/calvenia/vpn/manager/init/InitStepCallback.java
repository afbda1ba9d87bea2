/*
 * Runs one init step again from an error dialog, by finding the first task of the matching type in
 * the manager's task list and handing its index to runTask.
 */
package com.calvenia.vpn.manager.init;

import com.calvenia.vpn.manager.init.tasks.CheckConfigTask;
import com.calvenia.vpn.manager.init.tasks.CheckVersionTask;
import com.calvenia.vpn.manager.init.tasks.InstallTask;

/**
 * Retry action of the init error dialogs; the kind picks the task that is run again: 0 install,
 * 1 version check, 2 config load.
 */
public final class InitStepCallback implements Runnable {
    public final int kind;
    public final InitManager manager;

    public InitStepCallback(InitManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Any kind other than 0 and 1 runs the config load again.
        switch (kind) {
            case 0:
                runStep(InstallTask.class);
                return;
            case 1:
                runStep(CheckVersionTask.class);
                return;
            default:
                runStep(CheckConfigTask.class);
                return;
        }
    }

    /**
     * Runs the step of the given task type again; the tasks after it then follow as usual.
     */
    public final void runStep(Class taskClass) {
        int size = manager.tasks.size();
        // Example: with tasks Privacy, Install, CheckVersion, CheckConfig, kind 1 runs index 2.
        // isInstance also matches subclasses; when no task matches, nothing runs.
        for (int i = 0; i < size; i++) {
            if (taskClass.isInstance(manager.tasks.get(i))) {
                manager.runTask(i);
                return;
            }
        }
    }
}
