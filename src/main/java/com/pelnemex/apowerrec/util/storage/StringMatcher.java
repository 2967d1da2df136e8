/*
 * Null-tolerant tests of a string against an array, used to filter mount points: exact equality,
 * prefix and substring. Each returns false for a null or empty string or for a null or empty
 * array, instead of throwing.
 */
package com.pelnemex.apowerrec.util.storage;

import android.text.TextUtils;

public class StringMatcher {
    public static boolean isBlank(String str) {
        // A string made only of whitespace counts as blank, as does null.
        return str == null || str.trim().equals("");
    }

    public static boolean equalsAnyExact(String str, String[] array) {
        if (TextUtils.isEmpty(str) || array == null || array.length == 0) {
            return false;
        }

        for (String item : array) {
            if (str.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public static boolean startsWithAny(String str, String[] array) {
        if (TextUtils.isEmpty(str) || array == null || array.length == 0) {
            return false;
        }

        for (String item : array) {
            // Matching is case-sensitive and stops at the first entry that matches.
            if (str.startsWith(item)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAny(String str, String[] array) {
        if (TextUtils.isEmpty(str) || array == null || array.length == 0) {
            return false;
        }

        for (String item : array) {
            if (str.contains(item)) {
                return true;
            }
        }
        return false;
    }
}
