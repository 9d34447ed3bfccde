/*
 * Renders a home-screen widget from the JSON returned by PrayerSchedule.config: a zone, a location
 * name and a "days" array whose entries hold a "yyyy-MM-dd" date and epoch-millisecond times keyed
 * fajr, sunrise, dhuhr, asr, maghrib and isha. updateAll redraws every placed instance through
 * update and then calls schedule, which sets a wake-up broadcast for the moment
 * WidgetAppearancePolicy.nextRefresh picks, plus a repeating recovery broadcast. onReceive turns
 * those broadcasts and the system date change back into updateAll, so rendering and scheduling
 * keep feeding each other. onDisabled cancels both alarms using the same request codes (91 and 92)
 * and actions that schedule uses.
 */
package com.elsalix.prayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrayerWidget extends AppWidgetProvider {
    /**
     * Action of the broadcast that schedule times for the next computed refresh, built with
     * request code 91.
     */
    static final String ACTION = "com.elsalix.prayer.WIDGET_REFRESH";
    static final String ACTION_RECOVER = "com.elsalix.prayer.WIDGET_RECOVER";
    /**
     * 15 minutes in milliseconds: 15 × 60 × 1000 = 900,000.
     */
    static final long RECOVERY_INTERVAL = 15L * 60L * 1000L;

    /**
     * Scheduling happens only when at least one instance exists, so no alarms are set while no
     * widget is placed.
     */
    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, PrayerWidget.class));
        for (int id : ids) update(context, manager, id);
        if (ids.length > 0) schedule(context);
    }

    /**
     * Builds a complete RemoteViews each time and pushes it with updateAppWidget, so every view
     * property the layout depends on is set here on every pass.
     */
    static void update(Context context, AppWidgetManager manager, int id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.prayer_widget);
        JSONObject config = PrayerSchedule.config(context);
        String zone = config.optString("zone", TimeZone.getDefault().getID());
        long now = System.currentTimeMillis();
        // Both this string and the entries' "date" values are zero-padded "yyyy-MM-dd", so plain
        // string comparison orders them by calendar day.
        String today = day(now, zone);
        JSONObject row = null, upcoming = null;
        JSONArray days = config.optJSONArray("days");
        // Picks the entry whose date equals today's as row, and the earliest entry dated after
        // today as upcoming; null entries are skipped, and if two entries share today's date the
        // later one in the array wins.
        if (days != null) for (int i = 0; i < days.length(); i++) {
            JSONObject candidate = days.optJSONObject(i);
            if (candidate == null) continue;
            if (today.equals(candidate.optString("date"))) row = candidate;
            else if (candidate.optString("date").compareTo(today) > 0
                    && (upcoming == null || candidate.optString("date").compareTo(upcoming.optString("date")) < 0))
                upcoming = candidate;
        }
        views.setTextViewText(R.id.widget_location, config.optString("name", "حدّد موقعك"));
        Bundle options = manager.getAppWidgetOptions(id);
        // Missing height defaults to 170 dp: below 170 gives a numeric date, 170 to 219 a
        // day-month-year date, and 220 or more adds the weekday.
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 170);
        String datePattern = height < 170 ? "d/M/yyyy" : height < 220 ? "d MMMM yyyy" : "EEEE، d MMMM yyyy";
        SimpleDateFormat gregorian = new SimpleDateFormat(datePattern, new Locale("ar"));
        gregorian.setTimeZone(TimeZone.getTimeZone(zone));
        views.setTextViewText(R.id.widget_date, gregorian.format(new Date(now)));
        // The Hijri line uses the ICU Islamic calendar in Arabic, short form below 170 dp and long
        // form otherwise, in the same zone as the Gregorian line.
        android.icu.text.DateFormat hijri = android.icu.text.DateFormat.getDateInstance(
                height < 170 ? android.icu.text.DateFormat.SHORT : android.icu.text.DateFormat.LONG,
                new android.icu.util.ULocale("ar@calendar=islamic"));
        hijri.setTimeZone(android.icu.util.TimeZone.getTimeZone(zone));
        views.setTextViewText(R.id.widget_hijri, hijri.format(new Date(now)));
        // Without a row for today, 0 is passed for both sunrise and maghrib and
        // WidgetAppearancePolicy decides the day/night overlay from that.
        boolean day = WidgetAppearancePolicy.isDay(now, zone,
                row == null ? 0 : row.optLong("sunrise"), row == null ? 0 : row.optLong("maghrib"));
        views.setImageViewResource(R.id.widget_scenery, R.drawable.widget_reference_mosque);
        views.setImageViewResource(R.id.widget_overlay,
                day ? R.drawable.widget_overlay_day : R.drawable.widget_overlay_night);
        int[] white = {R.id.widget_next, R.id.widget_countdown, R.id.widget_fajr, R.id.widget_sunrise,
                R.id.widget_dhuhr, R.id.widget_asr, R.id.widget_maghrib, R.id.widget_isha};
        for (int viewId : white) views.setTextColor(viewId, Color.WHITE);
        int[] labels = {R.id.widget_next_label, R.id.widget_label_fajr, R.id.widget_label_sunrise,
                R.id.widget_label_dhuhr, R.id.widget_label_asr,
                R.id.widget_label_maghrib, R.id.widget_label_isha};
        for (int viewId : labels) views.setTextColor(viewId, Color.WHITE);
        int[] emphasized = {R.id.widget_next_label, R.id.widget_label_sunrise};
        for (int viewId : emphasized) views.setTextColor(viewId, Color.WHITE);
        int[] text = {R.id.widget_location, R.id.widget_date, R.id.widget_hijri};
        for (int viewId : text) views.setTextColor(viewId, Color.WHITE);
        // Unlike the date pattern above, a missing height here defaults to 110, so an instance
        // without size options is treated as compact.
        boolean compact = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) < 220;
        // Measures the same location, Gregorian and Hijri strings that are displayed, so the
        // chosen size fits the text actually shown.
        float dates = dateTextSize(context, options,
                config.optString("name", "حدّد موقعك"),
                gregorian.format(new Date(now)), hijri.format(new Date(now)));
        views.setTextViewTextSize(R.id.widget_location, TypedValue.COMPLEX_UNIT_SP, 17f);
        int[] dateText = {R.id.widget_date, R.id.widget_hijri};
        for (int viewId : dateText) views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, dates);
        // 6 dp compact or 10 dp otherwise, converted to pixels; dateTextSize subtracts these same
        // padding values when estimating room for the dates.
        int pad = Math.round((compact ? 6 : 10) * context.getResources().getDisplayMetrics().density);
        views.setViewPadding(R.id.widget_card, pad, pad, pad, pad);
        views.setViewVisibility(R.id.widget_hijri, View.VISIBLE);
        views.setViewVisibility(R.id.widget_next_label, View.VISIBLE);
        String[] keys = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
        int[] ids = {R.id.widget_fajr, R.id.widget_sunrise, R.id.widget_dhuhr,
                R.id.widget_asr, R.id.widget_maghrib, R.id.widget_isha};
        // A time of 0 or a missing key shows a dash; otherwise clock formats it as 12-hour "h:mm"
        // in the configured zone.
        for (int i = 0; i < keys.length; i++) views.setTextViewText(ids[i],
                row != null && row.optLong(keys[i]) > 0
                        ? clock(row.optLong(keys[i]), zone) : "—");
        String next = "—";
        String nextKey = "";
        long target = 0;
        // Takes the first key, in keys order and skipping sunrise, whose time is still ahead; if
        // all of today's have passed, it falls back to the next dated entry's fajr. With no match,
        // nextKey stays empty, which hides the countdown and changes the label below.
        if (row != null) {
            for (String key : keys) {
                if ("sunrise".equals(key)) continue;
                long moment = row.optLong(key);
                if (moment > now) {
                    nextKey = key;
                    next = AdhanService.prayerName(key);
                    target = moment;
                    break;
                }
            }
            if (nextKey.isEmpty() && upcoming != null) {
                next = "الفجر"; nextKey = "fajr"; target = upcoming.optLong("fajr");
            }
        }
        // The Chronometer counts against the elapsed-realtime clock, so the wall-clock gap is
        // added to elapsedRealtime: a target 90 minutes away gives a base 5,400,000 ms ahead,
        // counting down. With no future target the gap is clamped to 0 and the chronometer is left
        // stopped.
        views.setViewVisibility(R.id.widget_countdown_row, target > now ? View.VISIBLE : View.GONE);
        views.setChronometerCountDown(R.id.widget_countdown, true);
        views.setChronometer(R.id.widget_countdown,
                SystemClock.elapsedRealtime() + Math.max(0, target - now), null, target > now);
        views.setTextViewText(R.id.widget_next, next);
        int icon = "dhuhr".equals(nextKey) ? R.drawable.ic_widget_dhuhr
                : "asr".equals(nextKey) ? R.drawable.ic_widget_asr
                : "maghrib".equals(nextKey) ? R.drawable.ic_widget_maghrib
                : "isha".equals(nextKey) ? R.drawable.ic_widget_isha
                : R.drawable.ic_widget_sunrise;
        views.setImageViewResource(R.id.widget_next_icon, icon);
        views.setViewVisibility(R.id.widget_next_icon, View.GONE);
        views.setTextViewText(R.id.widget_next_label,
                nextKey.isEmpty() ? "افتح صلاتي لتحديث المواقيت" : "الصلاة القادمة");
        int[] cells = {R.id.widget_cell_fajr, R.id.widget_cell_sunrise,
                R.id.widget_cell_dhuhr, R.id.widget_cell_asr,
                R.id.widget_cell_maghrib, R.id.widget_cell_isha};
        // Only the cell for nextKey gets the active background; the others get 0, which sets no
        // background. Sunrise is never chosen as nextKey, so its cell is never highlighted.
        for (int i = 0; i < keys.length; i++) views.setInt(cells[i], "setBackgroundResource",
                keys[i].equals(nextKey) ? R.drawable.widget_prayer_active : 0);
        // Request code 90 keeps this activity intent apart from the refresh broadcasts that use
        // codes 91 and 92.
        PendingIntent open = PendingIntent.getActivity(context, 90,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_root, open);
        manager.updateAppWidget(id, views);
    }

    /**
     * Chooses a date text size by laying the text out the way it will be drawn. The height left
     * for text is the minimum height minus padding on both sides minus 62 dp. The date width is
     * (width − padding) × 1.10 / 2.70. Sizes from 14 sp down to 12 sp in 0.5 steps are tried, and
     * the first whose location height, 7 dp gap and two date heights fit is returned; otherwise
     * 12. Example at density 1, 170×280: padding 12, height left 96 px, date width floor(268 ×
     * 1.10 / 2.70) = 109 px.
     */
    static float dateTextSize(Context context, Bundle options, String location,
                              String gregorian, String hijri) {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 170);
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 280);
        int pad = (height < 220 ? 6 : 10) * 2;
        int contentHeight = Math.max(1, Math.round((height - pad - 62) * display.density));
        int dateWidth = Math.max(1, (int) Math.floor((width - pad) * 1.10f / 2.70f * display.density));
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17f, display));
        // The location line is measured in bold at 17 sp, the size update sets, over a width 23 dp
        // narrower than the dates, and it counts as at least 22 dp tall.
        int locationWidth = Math.max(1, dateWidth - Math.round(23f * display.density));
        int minimumLocation = Math.round(22f * display.density);
        int locationHeight = Math.max(minimumLocation,
                placeLayout(location, paint, locationWidth, true).getHeight());
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        for (float size = 14f; size >= 12f; size -= .5f) {
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, display));
            int value = locationHeight + Math.round(7f * display.density)
                    + placeLayout(gregorian, paint, dateWidth, false).getHeight()
                    + placeLayout(hijri, paint, dateWidth, false).getHeight();
            if (value <= contentHeight) return size;
        }
        return 12f;
    }

    /**
     * Lays text out right-to-left unless its first strong character says otherwise, without
     * hyphenation. A single-line layout is capped at one ellipsized line, so its height is one
     * line however long the name is.
     */
    static android.text.StaticLayout placeLayout(
            String text, TextPaint paint, int width, boolean single) {
        android.text.StaticLayout.Builder builder = android.text.StaticLayout.Builder
                .obtain(text, 0, text.length(), paint, width)
                .setIncludePad(false)
                .setTextDirection(android.text.TextDirectionHeuristics.FIRSTSTRONG_RTL)
                .setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
        // setUseLineSpacingFromFallbacks exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= 28) builder.setUseLineSpacingFromFallbacks(true);
        if (single) {
            builder.setMaxLines(1)
                    .setEllipsize(android.text.TextUtils.TruncateAt.END)
                    .setEllipsizedWidth(width);
        }
        return builder.build();
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale; the pattern carries no AM/PM
     * marker.
     */
    static String clock(long instant, String zone) {
        SimpleDateFormat out = new SimpleDateFormat("h:mm", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone(zone));
        return out.format(new Date(instant));
    }

    /**
     * Yields the zone-local calendar day in the same "yyyy-MM-dd" form that update and schedule
     * compare against the entries' "date" values.
     */
    static String day(long instant, String zone) {
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone(zone));
        return out.format(new Date(instant));
    }

    /**
     * An explicit broadcast back to this provider. Because request code and action identify the
     * PendingIntent and FLAG_UPDATE_CURRENT reuses it, a new alarm set with it replaces the
     * earlier one, and onDisabled can rebuild the same object to cancel it.
     */
    static PendingIntent refreshIntent(Context context, int request, String action) {
        return PendingIntent.getBroadcast(context, request,
                new Intent(context, PrayerWidget.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gathers all six times from every day entry into one array, with 0 for any missing key;
     * today's entry supplies only the sunrise and maghrib passed alongside them to nextRefresh.
     */
    static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        JSONObject config = PrayerSchedule.config(context);
        String zone = config.optString("zone", TimeZone.getDefault().getID());
        long now = System.currentTimeMillis();
        JSONArray days = config.optJSONArray("days");
        ArrayList<Long> prayerMoments = new ArrayList<>();
        JSONObject today = null;
        if (days != null) for (int i = 0; i < days.length(); i++) {
            JSONObject candidate = days.optJSONObject(i);
            if (candidate == null) continue;
            if (day(now, zone).equals(candidate.optString("date"))) today = candidate;
            for (String key : new String[]{"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"}) {
                prayerMoments.add(candidate.optLong(key));
            }
        }
        long[] moments = new long[prayerMoments.size()];
        for (int i = 0; i < moments.length; i++) moments[i] = prayerMoments.get(i);
        long next = WidgetAppearancePolicy.nextRefresh(
                now, zone, today == null ? 0 : today.optLong("sunrise"),
                today == null ? 0 : today.optLong("maghrib"), moments);
        PendingIntent pending = refreshIntent(context, 91, PrayerWidget.ACTION);
        try {
            // Uses an exact alarm only when PrayerSchedule reports it is allowed. A
            // SecurityException from the exact call still falls back to an inexact alarm for the
            // same moment, so a refresh is always requested.
            if (PrayerSchedule.exactAlarmsAllowed(context)) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending);
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending);
            }
        } catch (SecurityException security) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending);
        }
        // Periodic inexact recovery refresh in case the scheduled refresh is missed.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                now + PrayerWidget.RECOVERY_INTERVAL,
                PrayerWidget.RECOVERY_INTERVAL,
                refreshIntent(context, 92, PrayerWidget.ACTION_RECOVER));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The ids passed in are ignored; every instance is redrawn, and alarms are rescheduled.
        updateAll(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks; only the two refresh actions and the date change are handled after that.
        super.onReceive(context, intent);
        if (ACTION.equals(intent.getAction()) || ACTION_RECOVER.equals(intent.getAction())
                || Intent.ACTION_DATE_CHANGED.equals(intent.getAction())) updateAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int id, Bundle options) {
        // Sizes, date patterns and padding all depend on the options bundle, so a resize redraws
        // every instance.
        updateAll(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance is removed; each pending intent is rebuilt with its
        // original code and action so the alarm and the intent itself are both cancelled.
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        int[] codes = {91, 92};
        for (int code : codes) {
            PendingIntent pending = refreshIntent(context, code,
                    code == 91 ? ACTION : ACTION_RECOVER);
            if (alarms != null) alarms.cancel(pending);
            pending.cancel();
        }
    }
}
