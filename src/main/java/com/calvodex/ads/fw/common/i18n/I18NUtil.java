/*
 * Resolves locales in a fixed fallback order: a request's own locale, else the product default
 * from product.conf, else the JVM default. Locale ids are mapped to language_COUNTRY strings
 * through locales.properties. A null or unknown id falls back to the given default.
 */
package com.calvodex.ads.fw.common.i18n;

import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Locales of the product, of requests and of users. A user's locale is the LOCALE_ID of the user's
 * personalize settings; the ids are listed in server.home/conf/i18n/locales.properties
 * (id=language_COUNTRY).
 */
public class I18NUtil
{
    private static final Logger LOGGER = Logger.getLogger(I18NUtil.class.getName());

    private I18NUtil()
    {
    }

    /**
     * product.default_locale of product.conf, else the locale of the JVM.
     */
    public static Locale getDefaultLocale()
    {
        String locale = CommonUtil.getProductDetails().getProperty("product.default_locale");
        // A blank setting counts as unset. For example " ja_JP " is trimmed and parsed into
        // language ja, country JP.
        return locale != null && !locale.trim().isEmpty() ? getLocale(locale.trim()) : Locale.getDefault();
    }

    public static Locale getProductLocale()
    {
        return getDefaultLocale();
    }

    public static Locale getLocale(HttpServletRequest request)
    {
        return request != null && request.getLocale() != null ? request.getLocale() : getProductLocale();
    }

    /**
     * Parses "ja_JP" or "en".
     */
    public static Locale getLocale(String locale)
    {
        // Only the first two parts count: "en_US_POSIX" gives en, US and drops the rest, while
        // "en" gives a language-only locale.
        String[] parts = locale.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static Locale getLocale(Long localeId)
    {
        return getLocale(localeId, getProductLocale());
    }

    public static Locale getLocale(Long localeId, Locale defaultLocale)
    {
        if (localeId != null) {
            // The id is used as the property key, so id 3 looks up the entry keyed 3 in the file.
            // A missing entry falls through to the default.
            String locale = PropertiesFileUtil.getPropertiesFromFile(getLocalesFile()).getProperty(String.valueOf(localeId));
            if (locale != null) {
                return getLocale(locale.trim());
            }
        }
        return defaultLocale;
    }

    /**
     * The LOCALE_ID the user chose, or null when none is set.
     */
    public static Long getLocaleId(Long userId)
    {
        try {
            Object localeId = PersonalizeUtil.getPersonalizeSettings(userId).opt("LOCALE_ID");
            // An empty string is treated like a missing setting. A non-numeric value throws
            // NumberFormatException, which the catch turns into null.
            return localeId == null || localeId.toString().isEmpty() ? null : Long.valueOf(localeId.toString());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to get the locale of the user " + userId, e);
            return null;
        }
    }

    public static String getMessage(String key)
    {
        return I18N.getInstance().getBundle().getString(key);
    }

    private static String getLocalesFile()
    {
        // Without the server.home system property, the path is relative to the working directory.
        return System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "i18n" + File.separator + "locales.properties";
    }
}
