package com.pelnemex.common.util;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * 去掉 UUID 等字符串中的 "-"，例如用作文件名。
     */
    public static String format(String str) {
        // Every "-" is removed, not only the first; a null str throws NullPointerException.
        return str.replace("-", "");
    }
}
