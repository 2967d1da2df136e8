package com.obvato.data.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 应用 id 对应的应用名称。
     */
    private static final Map<String, String> appNames = new HashMap<>();

    static {
        appNames.put("194", "ApowerREC");
    }

    /**
     * Returns the name registered for the app id, or the id itself when none is.
     */
    public static String getAppName(String appId) {
        // An unknown id comes back unchanged: "194" gives "ApowerREC", "200" stays "200".
        String name = appNames.get(appId);
        return name == null ? appId : name;
    }
}
