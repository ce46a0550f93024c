/*
 * Resolves resource bundles for two fixed instances: the product bundle ADSResources and the
 * system bundle SystemResources. Each getBundle overload turns its argument into a Locale, and
 * load then merges up to three properties files into one bundle. Loaded bundles go into a static
 * cache that all instances and named bundles share, keyed by file name and locale. clearCache
 * empties that cache, so the next call reads the files again.
 */
package com.calvodex.ads.fw.i18n;

import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Loads the resource bundles from server.home/conf/i18n. A bundle is the file
 * &lt;name&gt;.properties with the English texts, overridden by &lt;name&gt;_&lt;language&gt;.properties and
 * &lt;name&gt;_&lt;language&gt;_&lt;country&gt;.properties where present. Loaded bundles are cached until
 * clearCache.
 */
public class I18N
{
    private static final Logger LOGGER = Logger.getLogger(I18N.class.getName());
    /**
     * Keys look like "ADSResources_fr_FR", the name plus the Locale's toString.
     */
    private static final Map<String, ADSResourceBundle> BUNDLE_CACHE = new ConcurrentHashMap<>();
    private static final I18N PRODUCT_INSTANCE = new I18N("ADSResources");
    private static final I18N SYSTEM_INSTANCE = new I18N("SystemResources");

    private final String bundleName;

    private I18N(String bundleName)
    {
        this.bundleName = bundleName;
    }

    public static I18N getInstance()
    {
        return PRODUCT_INSTANCE;
    }

    public static I18N getSystemInstance()
    {
        return SYSTEM_INSTANCE;
    }

    public static boolean clearCache()
    {
        BUNDLE_CACHE.clear();
        return true;
    }

    public ADSResourceBundle getBundle()
    {
        return getBundle(I18NUtil.getProductLocale());
    }

    public ADSResourceBundle getBundle(Locale locale)
    {
        // A null locale falls back to the product locale.
        return load(bundleName, locale != null ? locale : I18NUtil.getProductLocale());
    }

    public ADSResourceBundle getBundle(HttpServletRequest request)
    {
        return getBundle(I18NUtil.getLocale(request));
    }

    /**
     * The bundle of a user's own locale, or of the product locale when the user has none.
     */
    public ADSResourceBundle getBundle(Long userId)
    {
        // Looks up the user's locale ID, then turns it into a Locale.
        return getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
    }

    /**
     * A named bundle, such as "CLIENT" for ClientResources, in the request's locale.
     */
    public ADSResourceBundle getBundle(HttpServletRequest request, String name)
    {
        // Both "CLIENT" and "client" give ClientResources. An empty name throws
        // StringIndexOutOfBoundsException.
        String fileName = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase() + "Resources";
        return load(fileName, I18NUtil.getLocale(request));
    }

    public ADSResourceBundle getSystemBundle(HttpServletRequest request)
    {
        // Always uses SystemResources, whichever instance it is called on.
        return SYSTEM_INSTANCE.getBundle(request);
    }

    private static ADSResourceBundle load(String name, Locale locale)
    {
        // computeIfAbsent loads each key once. A bundle built while a file could not be read stays
        // cached until clearCache.
        return BUNDLE_CACHE.computeIfAbsent(name + "_" + locale, key -> {
            Properties texts = new Properties();
            // Without the server.home property, the path is relative to the working directory.
            File directory = new File(System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "i18n");
            // Later files override earlier keys. For fr_FR the order is name, name_fr, name_fr_FR.
            // A Locale without a country looks for name_fr_, which is normally absent.
            String[] suffixes = {"", "_" + locale.getLanguage(), "_" + locale.getLanguage() + "_" + locale.getCountry()};
            for (String suffix : suffixes) {
                File file = new File(directory, name + suffix + ".properties");
                if (file.isFile()) {
                    // Reads as UTF-8 instead of the ISO-8859-1 that Properties assumes for byte
                    // streams.
                    try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                        texts.load(reader);
                    } catch (IOException e) {
                        // Missing files are skipped silently; unreadable ones are logged and
                        // skipped.
                        LOGGER.log(Level.WARNING, "Unable to read the resource file " + file, e);
                    }
                }
            }
            return new ADSResourceBundle(locale, texts);
        });
    }
}
