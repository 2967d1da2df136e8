/*
 * Maps a system locale string to the app's short language code, and that code on to the tag sent
 * to the feedback service. The two static methods share no state and can be chained.
 */
package com.obvato.data.util;

import java.util.Locale;

/**
 * 语言代码转换
 */
public class LanguageUtils {

    /**
     * 系统语言（例如 "zh_CN"、"zh_TW"、"en_US"）转为应用语言：繁体中文（台湾、香港、澳门）为 "tw"，
     * 其它中文为 "zh"，其余取语言部分，例如 "en"。
     */
    public static String toAppLanguage(String osLanguage) {
        String lower = osLanguage.toLowerCase(Locale.US);
        if (lower.startsWith("zh")) {
            // Any of these markers anywhere in the string counts, so "zh_Hant_CN" gives "tw".
            if (lower.contains("tw") || lower.contains("hk") || lower.contains("mo") || lower.contains("hant")) {
                return "tw";
            }
            return "zh";
        }
        int index = lower.indexOf('_');
        // "en_us" has its underscore at 2 and gives "en"; a string with no underscore, such as
        // "fr", comes back whole.
        return index < 0 ? lower : lower.substring(0, index);
    }

    /**
     * 应用语言转为反馈接口的语言代码："zh" 为 "zh-CN"，"tw" 为 "zh-TW"，其余不变。
     */
    public static String toFeedbackLanguage(String appLanguage) {
        if ("zh".equals(appLanguage)) {
            return "zh-CN";
        }
        if ("tw".equals(appLanguage)) {
            return "zh-TW";
        }
        return appLanguage;
    }
}
