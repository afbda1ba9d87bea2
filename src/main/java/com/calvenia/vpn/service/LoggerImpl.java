/*
 * Mirrors each info or error call to logcat and appends the same line to app.log in
 * LogUtil.logDir, opening and closing the file for every line in append mode; getSystemInfo builds
 * a header of package, version, device and Android release.
 */
package com.calvenia.vpn.service;

import android.os.Build;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.logger.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logs to logcat and to the log file that the log upload sends.
 */
public class LoggerImpl implements ILogger {
	public static final AtomicInteger zipCounter = new AtomicInteger();

	/**
	 * Device and app facts put at the top of an uploaded log.
	 */
	public static String getSystemInfo() {
		return "app: " + AppUtils.getAppPackageName() + " " + AppUtils.getAppVersionName() + " ("
				+ AppUtils.getAppVersionCode() + ")\ndevice: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "\nandroid: " + Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")\n";
	}

	@Override
	public void info(String tag, String msg) {
		Log.i(tag, msg);
		write("I", tag, msg, null);
	}

	@Override
	public void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
		write("E", tag, msg, t);
	}

	/**
	 * synchronized so lines and stack traces from different threads do not interleave in the file.
	 */
	private synchronized void write(String level, String tag, String msg, Throwable t) {
		// Creates the log folder when missing; if that fails, the FileWriter below throws and the
		// catch reports it to logcat only.
		LogUtil.logDir.mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(LogUtil.logDir, "app.log"), true))) {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			// Each line is the timestamp followed by level/tag: message, e.g. "I/Net: connected"
			// after the time.
			out.println(time + " " + level + "/" + tag + ": " + msg);
			if (t != null) {
				t.printStackTrace(out);
			}
		} catch (IOException e) {
			// Writes straight to logcat rather than through error, which would loop back into
			// write.
			Log.e("com.calvenia.vpn.service.LoggerImpl", "write log failed", e);
		}
	}
}
