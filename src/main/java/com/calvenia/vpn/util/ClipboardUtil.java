/*
 * Reads and clears the clipboard for the hand-over between installs, accepting only text shaped
 * like a dotted package name.
 */
package com.calvenia.vpn.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.blankj.utilcode.util.Utils;

/**
 * The migration hand-over: an earlier install puts its package name in the clipboard.
 */
public class ClipboardUtil {
	/**
	 * The package name in the clipboard, or null when the clipboard holds none.
	 */
	public static String readMigrationPackage() {
		ClipboardManager manager = (ClipboardManager) Utils.getApp().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = manager.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
			return null;
		}
		String text = clip.getItemAt(0).getText().toString().trim();
		// The text needs at least two dot-separated parts, each starting with a letter and made of
		// word characters. "abc.def" passes, while "abc", "1abc.def" and "abc..def" give null.
		return text.matches("[A-Za-z][\\w]*(\\.[A-Za-z][\\w]*)+") ? text : null;
	}

	public static void clear() {
		ClipboardManager manager = (ClipboardManager) Utils.getApp().getSystemService(Context.CLIPBOARD_SERVICE);
		// Clearing means overwriting the clip with an empty plain-text entry, so a later read
		// finds no package name and returns null.
		manager.setPrimaryClip(ClipData.newPlainText("", ""));
	}
}
