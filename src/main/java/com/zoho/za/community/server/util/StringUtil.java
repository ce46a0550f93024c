/*
 * Tells whether a string is null or holds only whitespace.
 */
package com.zoho.za.community.server.util;

public class StringUtil {

    public static boolean isNullorEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
