// Stand-in for the Crashlytics library (com.crashlytics.android), written for this project.
// The crash-reporting service is not rebuilt: log messages go to android.util.Log only.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
