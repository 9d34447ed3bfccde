/*
 * Checks the home-screen widget under Robolectric. at picks a zone in which the real clock reads a
 * chosen local hour. widget then launches the app, syncs a two-day schedule through the bridge and
 * lays out a PrayerWidget, while text, image and alarms read back its views and the alarms
 * AlarmManager holds. Expected times follow schedule's fixed offsets: fajr at 04:30, dhuhr at
 * 11:30, and today's isha blanked. at must run before widget, because widget reads the zone that
 * at sets.
 */
package com.elsalix.prayer;

import static com.elsalix.prayer.Start.bridge;
import static com.elsalix.prayer.Start.idle;
import static com.elsalix.prayer.Start.launch;
import static com.elsalix.prayer.Start.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static final long DAY = 86_400_000L, HOUR = 3_600_000L;
    final Context context = RuntimeEnvironment.getApplication();
    final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    MainActivity.Bridge bridge;

    /**
     * Set by at and read by widget and the assertions; it stays null until at runs.
     */
    String zone;

    /** Picks the zone whose local hour is now the given one, and returns its last midnight. */
    long at(int hour) {
        long now = System.currentTimeMillis();
        // offset is the number of hours to add to UTC to reach the wanted hour: at 07:00 UTC,
        // at(10) gives 3.
        int offset = hour - (int) (now % DAY / HOUR);
        // Wraps offset into -12..14, the span of Etc/GMT zones: at 02:00 UTC, at(21) first gives
        // 19, which wraps to -5.
        offset += offset > 14 ? -24 : offset < -12 ? 24 : 0;
        // Etc/GMT names carry the inverted sign, so an offset of +3 hours is Etc/GMT-3.
        zone = "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
        // (now + offset * HOUR) % DAY is the local time since midnight, and subtracting it gives
        // the UTC instant of local midnight. With offset 3 at 07:00 UTC, local time is 10:00 and
        // the result is 21:00 UTC of the previous day.
        return now - (now + offset * HOUR) % DAY;
    }

    /** Syncs today's row (fajr at 04:30, no isha) and tomorrow's, and shows a widget. */
    View widget(long midnight) throws Exception {
        bridge = bridge(launch());
        JSONObject config = schedule(midnight + 4 * HOUR + 30 * 60_000, zone);
        // isha 0 is what the widget shows as a dash; tomorrow's fajr is 04:31, one minute later
        // than today's.
        JSONObject today = config.getJSONArray("days").getJSONObject(0).put("isha", 0);
        JSONObject tomorrow = schedule(midnight + DAY + 4 * HOUR + 31 * 60_000, zone).getJSONArray("days").getJSONObject(0);
        // The days array is replaced with both rows before the sync, and the sync must answer ok.
        assertEquals("ok", bridge.sync(config.put("days", new JSONArray().put(today).put(tomorrow)).toString()));
        // createWidget runs the provider's update for the new id; getViewFor returns the views it
        // produced.
        int id = shadowOf(widgets).createWidget(PrayerWidget.class, R.layout.prayer_widget);
        return shadowOf(widgets).getViewFor(id);
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static int image(View widget, int id) {
        // Reads the resource id that the drawable was created from, so it compares directly with
        // R.drawable constants.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    Map<String, ShadowAlarmManager.ScheduledAlarm> alarms() {
        Map<String, ShadowAlarmManager.ScheduledAlarm> byAction = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            byAction.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        return byAction;
    }

    @Test
    public void showsTodaysTimesTheNextPrayerAndItsRefreshAlarms() throws Exception {
        // At 10:00 local time fajr (04:30) is past and dhuhr (11:30) is next, which is why dhuhr's
        // cell has a background and asr's has none.
        long midnight = at(10);
        View widget = widget(midnight);
        assertEquals("مكة", text(widget, R.id.widget_location));
        assertEquals(PrayerWidget.clock(midnight + 4 * HOUR + 30 * 60_000, zone), text(widget, R.id.widget_fajr));
        assertEquals("—", text(widget, R.id.widget_isha));
        assertEquals("الظهر", text(widget, R.id.widget_next));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_countdown_row).getVisibility());
        assertNotNull(widget.findViewById(R.id.widget_cell_dhuhr).getBackground());
        assertNull(widget.findViewById(R.id.widget_cell_asr).getBackground());
        assertEquals(R.drawable.widget_overlay_day, image(widget, R.id.widget_overlay));
        assertFalse(text(widget, R.id.widget_hijri).isEmpty());
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        // The refresh alarm is due at dhuhr, 11:30 local time.
        assertEquals(midnight + 11 * HOUR + 30 * 60_000, alarms.get(PrayerWidget.ACTION).triggerAtTime);
        assertEquals(PrayerWidget.RECOVERY_INTERVAL, alarms.get(PrayerWidget.ACTION_RECOVER).interval);
        // Disabling the widget must leave no alarm of either action.
        new PrayerWidget().onDisabled(context);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void afterIshaCountsToTomorrowsFajrAtNight() throws Exception {
        // At 21:00 local time maghrib (17:30) is past and today's isha is blanked, so tomorrow's
        // fajr is next.
        long midnight = at(21);
        View widget = widget(midnight);
        assertEquals("الفجر", text(widget, R.id.widget_next));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_countdown_row).getVisibility());
        assertNotNull(widget.findViewById(R.id.widget_cell_fajr).getBackground());
        assertEquals(R.drawable.widget_overlay_night, image(widget, R.id.widget_overlay));
        // The alarm is set for the next local midnight, not for tomorrow's 04:31 fajr.
        assertEquals(midnight + DAY, alarms().get(PrayerWidget.ACTION).triggerAtTime);
    }

    @Test
    public void pinWidgetAsksTheLauncherWhereItCan() {
        bridge = bridge(launch());
        // Robolectric reports pinning as unsupported until told otherwise, so the first call gives
        // false.
        assertFalse(bridge.pinWidget());
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        assertTrue(bridge.pinWidget());
        idle();
    }

    @Test
    public void dayFallsBackToTheLocalHourAndRefreshSkipsMissingTimes() {
        // The modulo rounds down to a multiple of DAY, which is a UTC midnight.
        long midnight = 1_700_006_400_000L - 1_700_006_400_000L % DAY;
        // Riyadh is three hours ahead of UTC.
        assertFalse(WidgetAppearancePolicy.isDay(midnight + 3 * HOUR - 1, "Asia/Riyadh", 0, 0));
        // Riyadh local 06:00 counts as day and 18:00 on the next line does not, even with both
        // other arguments zero. The line after passes bounds of 03:00 and 15:00 UTC, and 02:00
        // falls before them.
        assertTrue(WidgetAppearancePolicy.isDay(midnight + 3 * HOUR, "Asia/Riyadh", 0, midnight + DAY));
        assertFalse(WidgetAppearancePolicy.isDay(midnight + 15 * HOUR, "Asia/Riyadh", 0, 0));
        assertFalse(WidgetAppearancePolicy.isDay(midnight + 2 * HOUR, "UTC", midnight + 3 * HOUR, midnight + 15 * HOUR));
        // now is 10:00 UTC, which is 13:00 in Riyadh.
        long now = midnight + 10 * HOUR;
        // Every time in the array is zero or already past, so the refresh lands at 21:00 UTC,
        // which is midnight in Riyadh.
        assertEquals(midnight + 21 * HOUR, WidgetAppearancePolicy.nextRefresh(now, "Asia/Riyadh", 0, 0, new long[] {0, now - 1}));
        // The fourth argument, now + 5, comes before the array's now + 9 and is returned.
        assertEquals(now + 5, WidgetAppearancePolicy.nextRefresh(now, "UTC", 0, now + 5, new long[] {0, now + 9}));
    }
}
