/*
 * Base of the init steps. Each step returns a Single from execute, and the splash screen reports
 * itself through attach and detach so a step can show or drop its UI.
 */
package com.calvenia.vpn.manager.init.tasks;

import androidx.activity.ComponentActivity;

import com.calvenia.vpn.ui.SplashActivity;

import io.reactivex.Single;

import java.util.HashMap;

/**
 * One step of the app start. InitManager sets activity (null when no splash screen is attached)
 * before execute, and the next step runs once the returned Single succeeds.
 */
public abstract class Task {
    /**
     * The attached splash screen, or null; steps check it before showing anything.
     */
    public SplashActivity activity;

    public abstract Single execute(HashMap params);

    /**
     * A splash screen attached while this step is running; steps with dialogs show them again here.
     */
    public void attach(SplashActivity activity) {
        this.activity = activity;
    }

    /**
     * The splash screen went away while this step is running; steps with dialogs drop them here.
     */
    public void detach(ComponentActivity activity) {
        this.activity = null;
    }
}
