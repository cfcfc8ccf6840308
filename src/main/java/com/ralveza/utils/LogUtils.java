package com.ralveza.utils;

import android.util.Log;

/**
 * Log helpers of the device layer; they hand each line to android.util.Log.
 */
public class LogUtils {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
