/*
 * Each level method writes the message to Android's log at its own level, then passes the same tag
 * and text to writeToFile, so logcat and LogToFile receive messages in the same order.
 */
package com.tortador.common.utils;

import com.ralretia.gd145.utils.LogToFile;

/**
 * Logs through android.util.Log. While LogToFile is running, every line also goes to its file.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        writeToFile(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        writeToFile(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        writeToFile(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        writeToFile(tag, msg);
    }

    /**
     * Looks up the LogToFile singleton on every call instead of keeping a reference here.
     */
    private static void writeToFile(String tag, String msg) {
        LogToFile.getInstance().write(tag, msg);
    }
}
