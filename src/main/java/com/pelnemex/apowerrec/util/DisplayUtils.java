package com.pelnemex.apowerrec.util;

import android.content.Context;

/**
 * Converts density-independent sizes into pixels for the screen of the given context.
 */
public class DisplayUtils {

    /**
     * Rounds to the nearest pixel. Example: 130dp on a density of 2.75 gives 358px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The int cast truncates, so adding 0.5 first rounds positive sizes to the nearest pixel:
        // 357.5 becomes 358.
        return (int) (dpValue * scale + 0.5f);
    }
}
