/*
 * Static methods that forward their arguments unchanged to the same-named methods of
 * com.calvodex.ads.fw.common.i18n.I18NUtil and return their results.
 */
package com.calvodex.ads.fw.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The framework form of com.calvodex.ads.fw.common.i18n.I18NUtil, which does the work.
 */
public class I18NUtil
{
    /**
     * Private, so the class is never instantiated.
     */
    private I18NUtil()
    {
    }

    public static Locale getLocale(HttpServletRequest request)
    {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(request);
    }

    public static Locale getLocale(String locale)
    {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(locale);
    }

    public static Locale getLocale(Long localeId)
    {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(localeId);
    }

    public static Locale getLocale(Long localeId, Locale defaultLocale)
    {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(localeId, defaultLocale);
    }

    public static Long getLocaleId(Long userId)
    {
        return com.calvodex.ads.fw.common.i18n.I18NUtil.getLocaleId(userId);
    }
}
