package com.pelnemex.common;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备标识
 */
public class DeviceId {

    /**
     * The ANDROID_ID of the device; it stays the same for this app until a factory reset.
     */
    public static String getDeviceId(Context context) {
        // Settings.Secure.getString returns null when the setting is absent, and callers then get
        // null too.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
