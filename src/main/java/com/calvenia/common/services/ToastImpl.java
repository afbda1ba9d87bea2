/*
 * Implements the toast service by forwarding text or string resources to ToastManager. showMessage
 * and showStringRes use the short form, and showText and showStringResLong use the long form.
 * showError first drops certain errors silently. It then shows either the error's localized
 * message or a generic failure text followed by the exception class name, and logs the error.
 */
package com.calvenia.common.services;

import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.datacenter.db.DatabaseException;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.uikit.manager.ToastManager;
import com.jsclient.glimmer.R;

public class ToastImpl implements IToast {
	public static ToastImpl instance;

	@Override  // com.calvenia.centralhub.services.IToast
	public final void showError(Throwable error) {
		// Database errors are dropped without a toast or a log entry while VerifyRepository is not
		// yet initialized.
		if (error instanceof DatabaseException && !VerifyRepository.getInstance()
																  .initialized) {
			return;
		}

		// API errors with codes 100 and 101 are suppressed entirely: they are neither shown nor
		// logged.
		if (error instanceof ApiException && (((ApiException) error).code
				== 100 || ((ApiException) error).code == 101)) {
			return;
		}

		// Example: a NullPointerException with no message shows the common_failed text immediately
		// followed by "java.lang.NullPointerException", with no separator added here. The error
		// must be non-null, since getLocalizedMessage is called on it.
		String message = !TextUtils.isEmpty(error.getLocalizedMessage())
				? error.getLocalizedMessage()
				: Utils.getApp().getString(R.string.common_failed)
				+ error.getClass() .getName();
		this.showMessage(message);
		// Only errors that pass the filters above are logged, and only after the toast is shown.
		CentralHub.getService(ILogger.class).error(
				"com.calvenia.common.services.ToastImpl", error.toString(), error);
	}

	@Override  // com.calvenia.centralhub.services.IToast
	public final void showMessage(String message) {
		ToastManager.getInstance().show(message);
	}

	@Override  // com.calvenia.centralhub.services.IToast
	public final void showStringRes(int resId) {
		ToastManager.getInstance().show(Utils.getApp().getString(resId));
	}

	@Override  // com.calvenia.centralhub.services.IToast
	public final void showStringResLong(int resId) {
		ToastManager.getInstance().showLong(Utils.getApp().getString(resId));
	}

	@Override  // com.calvenia.centralhub.services.IToast
	public final void showText(String text) {
		ToastManager.getInstance().showLong(text);
	}
}
