/*
 * Reads the default locale and builds a language tag such as "zh_CN" from it.
 */
package com.pelnemex.common;

import android.text.TextUtils;

import java.util.Locale;

/**
 * 设备信息
 */
public class DeviceInfo {

    /**
     * 系统语言，例如 "zh_CN"、"en_US"；没有国家时只有语言，例如 "en"。
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // An empty country gives the bare language code, never "en_" with a trailing underscore.
        if (TextUtils.isEmpty(locale.getCountry())) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
