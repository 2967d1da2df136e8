// Stand-in for the vendor feedback library (com.feedback.lib.sdk): keeps the app whose feedback
// FeedbackSender sends.
package com.feedback.lib.sdk;

import android.content.Context;

public class FeedbackSdk {
    private static Context appContext;

    /**
     * From here on, feedback names this app (its package name).
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void destroy(Context context) {
        appContext = null;
    }

    /**
     * @return the package name of the app given to init, or null before init / after destroy
     */
    public static String getAppName() {
        Context context = appContext;
        return context == null ? null : context.getPackageName();
    }
}
