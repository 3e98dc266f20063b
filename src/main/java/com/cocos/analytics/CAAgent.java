/*
 * Process-wide holder for the application Context the analytics code reads; getContext stays null
 * until init runs, and isInited reports whether it has.
 */
package com.cocos.analytics;

import android.content.Context;

public final class CAAgent {
    private static final CAAgent instance = new CAAgent();
    private volatile Context context;

    public static void init(Context context) {
        instance.context = context.getApplicationContext();
    }

    public static boolean isInited() {
        return instance.context != null;
    }

    public static CAAgent sharedInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
