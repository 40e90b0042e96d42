/*
 * Computes the first and last instant of the current week, Monday to Sunday, and of the current
 * month in the default time zone. Each end is derived from its start: add one week or one month,
 * then step back one millisecond, e.g. 00:00:00.000 of day 1 plus one month minus 1 ms is
 * 23:59:59.999 on the month's last day.
 */
package kd.drp.mdr.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：本周（周一至周日）、本月的首末时刻
 */
public class DateUtil {

    public static Date getFirstDayOfWeek() {
        Calendar c = startOfToday();
        // Monday must be the first day of week before DAY_OF_WEEK is set, so on a Sunday the
        // result falls back to the Monday before rather than forward to the next day.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return c.getTime();
    }

    public static Date getLastDayOfWeek() {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDayOfWeek());
        c.add(Calendar.DAY_OF_MONTH, 7);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    public static Date getFirstDayOfMonth() {
        Calendar c = startOfToday();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDayOfMonth() {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDayOfMonth());
        // Adding a month to day 1 lands on day 1 of the next month whatever the month's length.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    private static Calendar startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
