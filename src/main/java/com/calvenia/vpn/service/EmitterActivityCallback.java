/*
 * Bridges ActivityUtil's callback to RxJava: the activity passed to onActivity becomes the success
 * value of the Single behind emitter.
 */
package com.calvenia.vpn.service;

import android.app.Activity;

import com.calvenia.uikit.util.ActivityUtil;

import io.reactivex.SingleEmitter;

/**
 * Hands the foreground activity to a waiting emitter.
 */
public final class EmitterActivityCallback implements ActivityUtil.ActivityCallback {
	public final SingleEmitter emitter;

	public EmitterActivityCallback(SingleEmitter emitter) {
		this.emitter = emitter;
	}

	@Override
	public final void onActivity(Activity activity) {
		emitter.onSuccess(activity);
	}
}
