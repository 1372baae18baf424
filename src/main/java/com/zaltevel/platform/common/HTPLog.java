/*
 * Writes debug and error messages to the Android log under one shared tag.
 */
package com.zaltevel.platform.common;

import android.util.Log;

public class HTPLog {
    private static final String TAG = "HTPlatform";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
