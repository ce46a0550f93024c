package com.calvodex.ads.fw.i18n;

import java.util.Locale;
import java.util.Properties;

/**
 * The bundle type handed out by I18N; the same texts as the common bundle it extends.
 */
public class ADSResourceBundle extends com.calvodex.ads.fw.common.i18n.ADSResourceBundle
{
    ADSResourceBundle(Locale locale, Properties texts)
    {
        super(locale, texts);
    }
}
