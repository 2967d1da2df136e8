// Stand-in for the vendor update library (com.base.lib.util): maps a locale to the language key
// of the update server's change logs.
package com.base.lib.util;

import java.util.Locale;

public class LanguageUtils {

    /**
     * @param locale a locale string such as "en_US" or "zh_CN_#Hans"
     * @return its language code, e.g. "en" or "zh"
     */
    public static String getLanguage(String locale) {
        int end = locale.indexOf('_');
        return (end < 0 ? locale : locale.substring(0, end)).toLowerCase(Locale.ROOT);
    }
}
