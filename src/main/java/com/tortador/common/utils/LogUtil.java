package com.tortador.common.utils;

/**
 * One-argument logging under a fixed tag.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void LogI(String msg) {
        Log.i(TAG, msg);
    }
}
