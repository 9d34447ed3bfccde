/*
 * Handles a fired prayer alarm. It checks the alarm against the stored events and reschedules the
 * following alarm first. It then either records why it will not play or starts AdhanService once
 * per prayer-and-time key. Every path except a duplicate delivery records a status and refreshes
 * the widget.
 */
package com.elsalix.prayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class PrayerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        long scheduledTime = intent.getLongExtra("time",0);
        long currentTime = System.currentTimeMillis();
        String prayer = intent.getStringExtra("prayer");
        boolean currentEvent = PrayerSchedule.valid(context, scheduledTime, prayer);
        // Scheduling from the later of the two times skips events that were already past when
        // delivery came late.
        PrayerSchedule.scheduleNext(context, Math.max(scheduledTime, currentTime));
        if (!AlarmDeliveryPolicy.mayPlay(currentEvent, PrayerSchedule.exactAlarmsAllowed(context), scheduledTime, currentTime)) {
            PrayerSchedule.recordDelivery(context, currentEvent ? "delivery_outside_window" : "obsolete_alarm", null);
            PrayerWidget.updateAll(context); return;
        }
        String key = prayer + scheduledTime;
        SharedPreferences store = context.getSharedPreferences(PrayerSchedule.PREF,Context.MODE_PRIVATE);
        // The key joins prayer and time, e.g. "fajr" and 5000 give "fajr5000"; a repeat delivery
        // returns silently.
        if (key.equals(store.getString("last", ""))) return;
        try {
            context.startForegroundService(new Intent(context, AdhanService.class).putExtra("prayer", prayer));
            store.edit().putString("last",key).commit();
            PrayerSchedule.recordDelivery(context, "service_requested", null);
        } catch (RuntimeException error) { PrayerSchedule.recordDelivery(context, "service_start_failed", error); }
        PrayerWidget.updateAll(context);
    }
}
