/*
 * Both paths are built once, at class load, from the app's internal files folder, so Utils must be
 * initialised before first use.
 */
package com.calvenia.core.utils;

import com.blankj.utilcode.util.Utils;

/**
 * The app's folders.
 */
public class PathUtil {
	public static String installDir = Utils.getApp().getFilesDir() + "/app/install";
	public static String downloadPath = Utils.getApp().getFilesDir() + "/app/download";
}
