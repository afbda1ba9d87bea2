/*
 * Packs a kind and three captured objects into one Rx callback. As a Consumer it emits second
 * through the emitter in first and disposes the group in third. As a Function, kind 2 returns a
 * ready Single of second, and every other kind reads the file in first, Base64-encodes it and
 * posts it with name second.
 */
package com.calvenia.core.utils;

import android.util.Base64;

import com.blankj.utilcode.util.FileIOUtils;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.manager.BaseDownloadManager;

import java.io.File;
import java.util.HashMap;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

/**
 * Merged callback holder; kind chooses the body. The three-argument form takes the first API
 * server that answers a ping.
 */
public final class FileUploadTask implements Consumer, Function {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	/**
	 * Sets kind to -1. Here first is the emitter, second the server url that is emitted on
	 * success, and third the group of pings to dispose.
	 */
	public FileUploadTask(SingleEmitter emitter, String url, CompositeDisposable all) {
		this(-1, emitter, url, all);
	}

	public FileUploadTask(int kind, Object first, Object second, Object third) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * This server answered first: it is the one, and the other pings stop.
	 */
	@Override
	public final void accept(Object pingResult) {
		((SingleEmitter) first).onSuccess(second);
		((CompositeDisposable) third).dispose();
	}

	@Override
	public final Object apply(Object obj) {
		switch (kind) {
			case 2:
				// The loaded rule file is valid: its path is the result.
				return Single.just((String) second);
			default: {
				// Uploads the log zip under name.
				HashMap<String, Object> body = new HashMap<>();
				body.put("name", second);
				// Reads the whole file into memory. NO_WRAP keeps the Base64 text on one line
				// inside the JSON body.
				body.put("content", Base64.encodeToString(FileIOUtils.readFile2BytesByStream((File) first), Base64.NO_WRAP));
				HttpBuilder builder = new HttpBuilder("/api/base/uploadLog");
				builder.body = body;
				// Object.class makes a code-0 answer with null data emit a bare Object.
				return builder.post(Object.class);
			}
		}
	}
}
