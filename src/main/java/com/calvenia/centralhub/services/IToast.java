/*
 * Service contract. ToastErrorConsumer kind 13 sends an Rx error to showError; the other calls
 * take a string or a resource id.
 */
package com.calvenia.centralhub.services;

/**
 * Short messages to the user.
 */
public interface IToast {
	void showError(Throwable e);

	void showMessage(String message);

	void showStringRes(int resId);

	void showStringResLong(int resId);

	void showText(String text);
}
