package com.calvodex.ads.fw.onpremise.scheduler.config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Settings shared by the product's schedules.
 */
public class BaseScheduleImpl {

    /**
     * The form of the date and time columns of the scheduler tables (Periodic START_DATE and
     * END_DATE, Task_Input SCHEDULE_TIME).
     */
    public static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
