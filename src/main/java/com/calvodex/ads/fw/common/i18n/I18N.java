/*
 * Singleton that hands out resource bundles by passing each overload to the framework I18N
 * singleton. The bundle is chosen from nothing, a locale, a servlet request or a user id.
 */
package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The common form of the framework's I18N; the bundles come from com.calvodex.ads.fw.i18n.I18N.
 */
public class I18N
{
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final I18N INSTANCE = new I18N();

    private I18N()
    {
    }

    public static I18N getInstance()
    {
        return INSTANCE;
    }

    public ADSResourceBundle getBundle()
    {
        return com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle();
    }

    public ADSResourceBundle getBundle(Locale locale)
    {
        return com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(locale);
    }

    public ADSResourceBundle getBundle(HttpServletRequest request)
    {
        return com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(request);
    }

    public ADSResourceBundle getBundle(Long userId)
    {
        return com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(userId);
    }
}
