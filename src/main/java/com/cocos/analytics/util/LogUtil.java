/*
 * Thin wrappers over android.util.Log that put every message under the one CocosAnalytics tag;
 * logException passes the throwable, so its stack trace is logged.
 */
package com.cocos.analytics.util;

import android.util.Log;

public final class LogUtil {
    private static final String TAG = "CocosAnalytics";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, e.toString(), e);
    }
}
