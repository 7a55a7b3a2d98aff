/*
 * Sends messages to Android's log at debug, info, warning and error level, all under one fixed
 * tag.
 */
package com.fenrorex.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "Fenrorex";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
