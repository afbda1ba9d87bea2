/*
 * A fixed log directory under the app's internal files dir, plus a listing of the regular files in
 * it.
 */
package com.calvenia.logger;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's log files, which LoggerImpl writes.
 */
public class LogUtil {
	public static final File logDir = new File(Utils.getApp().getFilesDir(), "log");

	public static ArrayList<File> getLogFiles() {
		// listFiles returns null when the directory is missing or unreadable, and that becomes an
		// empty list.
		File[] files = logDir.listFiles(File::isFile);
		return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
	}
}
