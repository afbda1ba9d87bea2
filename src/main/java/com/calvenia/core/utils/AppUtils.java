/*
 * Adapts a plain Runnable to the utilcode app-status listener, running it on each foreground
 * switch and doing nothing on background switches.
 */
package com.calvenia.core.utils;

import android.app.Activity;

import com.blankj.utilcode.util.Utils;

/**
 * App-wide hooks.
 */
public class AppUtils {
	/**
	 * Runs listener each time the app comes back to the foreground.
	 */
	public static void addListener(Runnable listener) {
		// Each call registers a new listener, so two calls run the Runnable twice per foreground
		// switch.
		com.blankj.utilcode.util.AppUtils.registerAppStatusChangedListener(new Utils.OnAppStatusChangedListener() {
			@Override
			public void onForeground(Activity activity) {
				listener.run();
			}

			@Override
			public void onBackground(Activity activity) {
			}
		});
	}
}
