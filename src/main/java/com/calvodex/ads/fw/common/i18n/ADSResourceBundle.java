package com.calvodex.ads.fw.common.i18n;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The texts of one bundle in one locale. A key without a text is answered with the key itself,
 * so values that are not keys pass through unchanged.
 */
public class ADSResourceBundle extends ResourceBundle
{
    private final Locale locale;
    private final Properties texts;

    protected ADSResourceBundle(Locale locale, Properties texts)
    {
        this.locale = locale;
        this.texts = texts;
    }

    @Override
    protected Object handleGetObject(String key)
    {
        String text = texts.getProperty(key);
        return text != null ? text : key;
    }

    /**
     * The text of the key with {0}, {1}, ... replaced by the arguments.
     */
    public String handleGetObject(String key, String[] arguments)
    {
        return MessageFormat.format(getString(key), (Object[]) arguments);
    }

    @Override
    public Enumeration<String> getKeys()
    {
        return Collections.enumeration(texts.stringPropertyNames());
    }

    @Override
    public Locale getLocale()
    {
        return locale;
    }
}
