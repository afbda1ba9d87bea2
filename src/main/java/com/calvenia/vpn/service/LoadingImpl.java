package com.calvenia.vpn.service;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDialog;

import com.calvenia.centralhub.services.ILoading;
import com.calvenia.uikit.util.ActivityUtil;

/**
 * The loading indicator: a spinner over the screen on top. The user closes it with Back, and it
 * goes with its screen.
 */
public class LoadingImpl implements ILoading {
	@Override
	public void show() {
		ActivityUtil.runWithActivity(this::showOn);
	}

	private void showOn(Activity activity) {
		if (activity.isFinishing()) {
			return;
		}
		AppCompatDialog dialog = new AppCompatDialog(activity);
		dialog.setContentView(new ProgressBar(activity));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		dialog.show();
	}
}
