/*
 * Stand-in for the Clash VPN core entry class (com.github.kr328.clash.core.Clash), which no
 * registry serves. Written from the app's callers only.
 */
package com.github.kr328.clash.core;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the path of the core's log file, which the app adds to the log zip it uploads.
 */
public final class Clash {

    /**
     * Path of the core log file (files/clash/core.log); the file exists once this class is loaded.
     */
    public static String logPath;

    static {
        File file = new File(new File(Utils.getApp().getFilesDir(), "clash"), "core.log");
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException ignored) {
            // log() below retries the write; a missing file only fails the log zip.
        }
        logPath = file.getAbsolutePath();
    }

    private Clash() {
    }

    /**
     * Appends one time-stamped line to the core log.
     */
    public static synchronized void log(String line) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logPath, true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException ignored) {
            // The log is informational only.
        }
    }
}
