package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date text to and from milliseconds, in the time zone the server is configured with.
 */
public class TimeUtil
{
    private TimeUtil()
    {
    }

    public static TimeZone getConfiguredTimeZone()
    {
        return TimeZone.getDefault();
    }

    public static String getMillisAsUserLocaleDateString(long millis, String pattern, TimeZone timeZone)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, I18NUtil.getProductLocale());
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    /**
     * Parses the text in the configured time zone; a text that does not match the pattern throws
     * DateTimeParseException.
     */
    public static long convertDateAsMillisec(String date, String pattern)
    {
        return LocalDateTime.parse(date, DateTimeFormatter.ofPattern(pattern)).atZone(getConfiguredTimeZone().toZoneId()).toInstant().toEpochMilli();
    }
}
