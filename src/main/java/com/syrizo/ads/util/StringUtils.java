/*
 * Null and zero-length strings count as empty; a string of spaces does not.
 */
package com.syrizo.ads.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
