/*
 * Sends debug lines and errors to Logcat under one tag; String.valueOf turns a null message into
 * the text null.
 */
package com.meltaro.utility;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class L {

    private static final String TAG = "Gallery";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
