/*
 * Tests whether a string is null or holds only whitespace as trim removes it.
 */
package com.calvodex.ads.fw.common.util;

/**
 * String checks.
 */
public class StringUtil
{
    private StringUtil()
    {
    }

    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.trim().isEmpty();
    }
}
