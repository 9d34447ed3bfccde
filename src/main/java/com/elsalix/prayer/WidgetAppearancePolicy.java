/*
 * Time calculations for the widget. isDay picks the look from today's sunrise and maghrib, or from
 * the local hour when either is missing. nextRefresh gives the next instant at which the look or a
 * prayer moment changes, and at the latest the next local midnight.
 */
package com.elsalix.prayer;

import java.util.Calendar;
import java.util.TimeZone;

/** Chooses the widget's day or night look and the moment it must redraw next. */
final class WidgetAppearancePolicy {
    private WidgetAppearancePolicy() {}

    /**
     * Day runs from today's sunrise until its maghrib. Without both times the local hour in zone
     * decides: 6:00 to 18:00 is day.
     */
    static boolean isDay(long now, String zone, long sunrise, long maghrib) {
        if (sunrise <= 0 || maghrib <= 0) {
            int hour = local(now, zone).get(Calendar.HOUR_OF_DAY);
            // In the given zone, 17:59 counts as day and 18:00 as night.
            return hour >= 6 && hour < 18;
        }
        return now >= sunrise && now < maghrib;
    }

    /**
     * The earliest of the prayer moments, sunrise, maghrib and the next local midnight that lies
     * after now. Zeros stand for missing times and never lie after now.
     */
    static long nextRefresh(long now, String zone, long sunrise, long maghrib, long[] moments) {
        Calendar midnight = local(now, zone);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Adding a day after zeroing the time gives the next midnight, and Calendar handles month
        // and year rollover in the zone.
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        long next = midnight.getTimeInMillis();
        long[] others = {sunrise, maghrib};
        for (long[] times : new long[][] {moments, others})
            for (long moment : times) if (moment > now && moment < next) next = moment;
        return next;
    }

    private static Calendar local(long now, String zone) {
        // TimeZone.getTimeZone falls back to GMT for an unknown zone ID.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
        calendar.setTimeInMillis(now);
        return calendar;
    }
}
