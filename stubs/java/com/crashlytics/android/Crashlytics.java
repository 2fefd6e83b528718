// Stand-in for Crashlytics (com.crashlytics.android): crash-report logging written to android.util.Log instead.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {}

    /**
     * Real Crashlytics keeps this message in reports, not logcat.
     */
    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
