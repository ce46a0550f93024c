package com.calvodex.ads.fw.onpremise.scheduler.config;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Settings shared by the product's schedules.
 */
public class BaseScheduleImpl {

    /**
     * The form of the date and time columns of the scheduler tables (Periodic START_DATE and
     * END_DATE, Task_Input SCHEDULE_TIME).
     */
    public static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };
}
