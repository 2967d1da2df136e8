/*
 * Reads the app's version name from the package manager and the current screen size in pixels from
 * the display metrics.
 */
package com.pelnemex.common.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/**
 * 应用包信息
 */
public class PackageInfoUtils {

    /**
     * 应用版本名，取不到时返回 null。
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The stack trace goes only to standard error; the caller just sees the null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 屏幕分辨率，例如 "1080*1920"（宽*高）。
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }
}
