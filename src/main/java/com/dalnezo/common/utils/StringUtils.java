/*
 * True only when text holds a non-whitespace character: null, "" and "  " are all blank, while " a
 * " is not.
 */
package com.dalnezo.common.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
