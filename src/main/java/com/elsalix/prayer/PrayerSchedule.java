/*
 * Keeps the prayer schedule as JSON in a private preferences file and drives one AlarmManager
 * alarm clock for the next event, which fires PrayerReceiver. sync validates and stores a new
 * config, then calls scheduleNext. scheduleNext cancels the current alarm and leftover approach
 * state before arming the earliest event after a given time. Preference keys hold the config, the
 * next alarm and the last delivery status, which status() bundles with permission checks into a
 * JSON string. sync, scheduleNext and cancelLegacyApproach are synchronized on the class, so their
 * config rewrites do not interleave.
 */
package com.elsalix.prayer;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrayerSchedule {
    /**
     * Every alarm PendingIntent uses REQUEST, so arming a new alarm replaces the old one rather
     * than adding a second.
     */
    static final String PREF="elsalix_background"; static final int REQUEST=5101;
    /**
     * A missing or unparsable stored config yields an empty object, so callers read enabled as
     * false.
     */
    static JSONObject config(Context c){ try{return new JSONObject(c.getSharedPreferences(PREF,Context.MODE_PRIVATE).getString("config","{}"));}catch(Exception error){return new JSONObject();}}
    /**
     * Below API 33 there is no runtime notification permission, so only the app-level enabled
     * switch is checked.
     */
    static boolean notificationsAllowed(Context c){ return (Build.VERSION.SDK_INT<33||c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED)&&c.getSystemService(NotificationManager.class).areNotificationsEnabled(); }
    static boolean exactAlarmsAllowed(Context c){return Build.VERSION.SDK_INT<31||c.getSystemService(AlarmManager.class).canScheduleExactAlarms();}
    static boolean ready(Context c){return exactAlarmsAllowed(c);}
    /**
     * FLAG_UPDATE_CURRENT rewrites the extras of an existing matching intent, which is how the
     * current time and prayer reach PrayerReceiver.
     */
    static PendingIntent pending(Context c,long time,String prayer){return PendingIntent.getBroadcast(c,REQUEST,new Intent(c,PrayerReceiver.class).setAction("com.elsalix.prayer.ALARM").putExtra("time",time).putExtra("prayer",prayer),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
    public static synchronized void sync(Context c,String json) throws Exception {
        // Length is checked before parsing to bound the work done on oversized input.
        if(json.length()>1000000) throw new IllegalArgumentException("Too large");
        JSONObject value=new JSONObject(json);
        value.remove("approachEnabled");
        value.remove("approachMinutes");
        JSONArray events=value.optJSONArray("events");
        if(events!=null&&events.length()>2100) throw new IllegalArgumentException("Too many events");
        // days must be present with at most 405 entries, but its contents are not inspected.
        if(events==null||value.optJSONArray("days")==null||value.optJSONArray("days").length()>405) throw new IllegalArgumentException("Invalid schedule");
        // Each event needs one of the five prayer names and a positive time; one bad event rejects
        // the whole schedule.
        for(int i=0;i<events.length();i++){JSONObject e=events.getJSONObject(i);if(!e.optString("prayer").matches("fajr|dhuhr|asr|maghrib|isha")||e.optLong("time")<=0)throw new IllegalArgumentException("Invalid event");}
        // commit is synchronous, so scheduleNext reads the config just saved; a failed write
        // throws before any alarm changes.
        if(!c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putString("config",value.toString()).commit()) throw new IOException("Could not persist prayer schedule");
        scheduleNext(c,System.currentTimeMillis());
        // A missing fajrAnnouncement counts as true, so the preview service stops only when
        // disabled or explicitly turned off.
        if(!value.optBoolean("enabled")||!value.optBoolean("fajrAnnouncement", true))c.stopService(new Intent(c,FajrPreviewService.class));
        if(!value.optBoolean("enabled"))c.stopService(new Intent(c,AdhanService.class));
    }
    public static synchronized void scheduleNext(Context c,long after){
        cancelLegacyApproach(c);
        AlarmManager alarms=c.getSystemService(AlarmManager.class);
        // Empty extras still match the live alarm because PendingIntent matching ignores extras.
        alarms.cancel(pending(c,0,""));
        JSONObject value=config(c);
        // Clearing these first means status reports no next alarm whenever none ends up armed.
        c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().remove("nextAlarmTime").remove("nextAlarmPrayer").apply();
        if(!value.optBoolean("enabled")||!exactAlarmsAllowed(c))return;
        JSONArray events=value.optJSONArray("events");
        if(events==null)return;
        JSONObject next=null;
        for(int i=0;i<events.length();i++){
            JSONObject event=events.optJSONObject(i);
            // Only events strictly after the given time count; on equal times the earlier array
            // entry wins.
            if(event!=null&&event.optLong("time")>after&&(next==null||event.optLong("time")<next.optLong("time")))next=event;
        }
        if(next==null)return;
        try {
            long time=next.optLong("time");
            String prayer=next.optString("prayer");
            PendingIntent open=PendingIntent.getActivity(c,5102,new Intent(c,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(time,open),pending(c,time,prayer));
            c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putLong("nextAlarmTime",time).putString("nextAlarmPrayer",prayer).apply();
        } catch (RuntimeException error) { recordDelivery(c,"schedule_failed",error); }
    }
    /**
     * Removes approach-alarm leftovers: its PendingIntent if one exists, its stored keys,
     * notification 76 and its channel.
     */
    static synchronized void cancelLegacyApproach(Context c){
        AlarmManager alarms=c.getSystemService(AlarmManager.class);PendingIntent old=PendingIntent.getBroadcast(c,5103,new Intent(c,ApproachReceiver.class).setAction("com.elsalix.prayer.APPROACH"),PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_IMMUTABLE);
        if(old!=null){if(alarms!=null)alarms.cancel(old);old.cancel();}
        // The config is rewritten on every call, even when no approach keys are present.
        SharedPreferences store=c.getSharedPreferences(PREF,Context.MODE_PRIVATE);JSONObject value=config(c);value.remove("approachEnabled");value.remove("approachMinutes");
        store.edit().putString("config",value.toString()).remove("nextApproachTime").remove("lastApproach").apply();
        NotificationManager notifications=c.getSystemService(NotificationManager.class);if(notifications!=null){notifications.cancel(76);notifications.deleteNotificationChannel("elsalix_approach");}
    }
    /**
     * True only while enabled and an event has exactly this time and prayer, so alarms from a
     * replaced schedule count as obsolete.
     */
    static boolean valid(Context c,long time,String prayer){JSONObject value=config(c);if(!value.optBoolean("enabled"))return false;JSONArray events=value.optJSONArray("events");if(events==null)return false;for(int i=0;i<events.length();i++){JSONObject event=events.optJSONObject(i);if(event!=null&&event.optLong("time")==time&&event.optString("prayer").equals(prayer))return true;}return false;}
    /**
     * Each call overwrites the previous status; the error field is an empty string when no error
     * is given.
     */
    static void recordDelivery(Context context,String status,Throwable error){context.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putString("deliveryStatus",status).putLong("deliveryAt",System.currentTimeMillis()).putString("deliveryError",error==null?"":Log.getStackTraceString(error)).apply();if(error!=null)Log.w("ElsalixAlarm",status,error);}
    /**
     * An exception while building stops adding fields, and whatever was already added is returned.
     */
    static String status(Context c){JSONObject value=new JSONObject();try{value.put("ready",ready(c));value.put("notificationsAllowed",notificationsAllowed(c));value.put("exactAlarmsAllowed",exactAlarmsAllowed(c));value.put("enabled",config(c).optBoolean("enabled"));value.put("announcementStatus",c.getSharedPreferences(ArabicSpeech.PREF,Context.MODE_PRIVATE).getString("status","idle"));SharedPreferences store=c.getSharedPreferences(PREF,Context.MODE_PRIVATE);value.put("nextAlarmTime",store.getLong("nextAlarmTime",0));value.put("nextAlarmPrayer",store.getString("nextAlarmPrayer",""));value.put("deliveryStatus",store.getString("deliveryStatus",""));if(Build.VERSION.SDK_INT>=28)value.put("backgroundRestricted",c.getSystemService(ActivityManager.class).isBackgroundRestricted());}catch(Exception ignored){}return value.toString();}
}
