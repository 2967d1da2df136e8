/*
 * Holds app-wide static values: a crash folder under the external cache, version and OS strings
 * fixed when the class loads, and screen, channel and debug fields that other code assigns at
 * runtime.
 */
package com.pelnemex.apowerrec.util;

import android.os.Build;

import com.pelnemex.apowerrec.GlobalApplication;

/**
 * App 常量
 */
public class AppConstants {
    /**
     * Computed during class initialization, so GlobalApplication's context must exist before any
     * field here is first read.
     */
    public static final String crashDir = GlobalApplication.getAppContext().getExternalCacheDir().getAbsolutePath() + "/apo_crash/";
    public static final String versionName = "v" + GlobalApplication.getVersionName();
    public static int screenWidth;
    public static String buildInfo = " (build 07/24/2017)";
    public static final String osVersion = "Android " + Build.VERSION.RELEASE;
    public static String channel = "";
    public static boolean debugEnabled;
    public static int screenHeight;
    public static int screenDpi;
}
