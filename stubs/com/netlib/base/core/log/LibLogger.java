/*
 * Stand-in for the outside network library's logger (com.netlib.base.core.log.LibLogger), which
 * has no served package. It does what the caller needs: prints a library log line to logcat.
 */
package com.netlib.base.core.log;

import android.util.Log;

public class LibLogger {

    private static final String TAG = "NetLib";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
