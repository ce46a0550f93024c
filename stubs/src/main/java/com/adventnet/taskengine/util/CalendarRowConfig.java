// Stand-in for the maker's task engine: builds the Calendar row of a calendar schedule. The
// scheduler reads it as: REPEAT_FREQUENCY DAILY, WEEKLY or MONTHLY; TIME_OF_DAY in seconds after
// midnight; DAY_OF_WEEK and WEEK as bit masks (bit n-1 for java.util.Calendar day n, Sunday = 1,
// and for week of the month n; 0 for any); SKIP_FREQUENCY, the number of periods left out after
// each period with a run.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

public class CalendarRowConfig {

    private int skipFrequency;
    private String scheduleType = "DAILY";
    private int weeksOfMonth;
    private int daysOfWeek;
    private int timeOfDay;

    public void setSkipFrequency(int skipFrequency) {
        this.skipFrequency = Math.max(0, skipFrequency);
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setWeeksOfMonth(int[] weeks) {
        this.weeksOfMonth = toMask(weeks);
    }

    public void setDaysOfWeek(int[] days) {
        this.daysOfWeek = toMask(days);
    }

    public void setExecutionTime(int hours, int minutes, int seconds) {
        this.timeOfDay = hours * 3600 + minutes * 60 + seconds;
    }

    /** The Calendar row; its SCHEDULE_ID (column 1) is left to the caller. */
    public Row toCalendarRow() {
        Row row = new Row("Calendar");
        row.set("REPEAT_FREQUENCY", scheduleType);
        row.set("TIME_OF_DAY", timeOfDay);
        row.set("DAY_OF_WEEK", daysOfWeek);
        row.set("WEEK", weeksOfMonth);
        row.set("SKIP_FREQUENCY", skipFrequency);
        return row;
    }

    private static int toMask(int[] values) {
        int mask = 0;
        for (int value : values) {
            mask |= 1 << (value - 1);
        }
        return mask;
    }
}
