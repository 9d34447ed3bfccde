/*
 * Exercises MainActivity under Robolectric: how its WebViewClient serves the local origin and
 * handles links, back navigation through the page, alarm scheduling via the bridge's sync, the
 * order of runtime permission requests behind a geolocation prompt, the rotation sensor feed for
 * the compass, and ApproachReceiver's cleanup of an older alarm. start runs before each test and
 * launches a fresh activity. It then captures the WebViewClient that serve sends requests through.
 * answer completes whatever permission dialog the activity started last, so it must follow a
 * request.
 */
package com.elsalix.prayer;

import static com.elsalix.prayer.Start.bridge;
import static com.elsalix.prayer.Start.idle;
import static com.elsalix.prayer.Start.launch;
import static com.elsalix.prayer.Start.request;
import static com.elsalix.prayer.Start.schedule;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the activity loads first, under its own origin.
     */
    static final String PAGE = MainActivity.ORIGIN + "/assets/www/index.html";
    final Context context = RuntimeEnvironment.getApplication();
    MainActivity activity;
    WebViewClient client;

    @Before
    public void start() {
        // Set before launch so that the alarm manager accepts the exact alarm that the sync test
        // expects.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity = launch();
        client = shadowOf(activity.web).getWebViewClient();
    }

    WebResourceResponse serve(String url) {
        // Requests carry no headers, and a null result means the client leaves the URL to the
        // WebView.
        return client.shouldInterceptRequest(activity.web, request(url, Map.of()));
    }

    @Test
    public void startsOnItsPageWithColouredBarsAndAds() throws Exception {
        assertEquals(PAGE, shadowOf(activity.web).getLastLoadedUrl());
        // The status bar takes the shell colour from resources.
        assertEquals(context.getColor(R.color.elsalix_shell), activity.getWindow().getStatusBarColor());
        assertNotNull(activity.ads);
        assertEquals("android", bridge(activity).platform());
        WebResourceResponse page = serve(PAGE);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // The page is served with no-cache, and its body refers to the native bridge object by
        // name.
        assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("ElsalixNative"));
    }

    @Test
    public void servesOnlyAssetsUnderWww() {
        // The MIME type follows the file's extension.
        assertEquals("audio/mpeg", serve(MainActivity.ORIGIN + "/assets/www/audio/wasilah.mp3").getMimeType());
        assertEquals(404, serve(MainActivity.ORIGIN + "/assets/www/missing.js").getStatusCode());
        // Assets outside the www folder return 404 even though they are under the assets path.
        assertEquals(404, serve(MainActivity.ORIGIN + "/assets/other.html").getStatusCode());
        // A path containing ".." is refused even though it would resolve to the real index page.
        assertEquals(404, serve(MainActivity.ORIGIN + "/assets/www/../www/index.html").getStatusCode());
        // Only the activity's own origin is intercepted, and other hosts give null.
        assertNull(serve("https://example.com/assets/www/index.html"));
    }

    @Test
    public void httpsLinksOpenABrowserAndOtherSchemesAreIgnored() {
        ShadowActivity shadow = shadowOf(activity);
        // Returning false lets the WebView load its own page itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(PAGE, Map.of())));
        // Other schemes are consumed (true) but nothing is started, as the null next activity
        // shows.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("intent://x#Intent;end", Map.of())));
        assertNull(shadow.getNextStartedActivity());
        // An https link outside the origin is consumed and handed to a browsable ACTION_VIEW
        // intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.com/a", Map.of())));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/a", browser.getDataString());
    }

    @Test
    public void backAsksThePageThenHistoryThenFinishes() {
        WebView web = activity.web;
        // Back first evaluates a script asking the page's elsalixHandleBack, and the decision
        // waits for that script's result.
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("elsalixHandleBack"));
        // "true" means the page handled back itself, so history is untouched and the activity
        // stays open.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // "false" with history available makes the WebView go back once.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        // Any other answer with no history left finishes the activity.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void syncArmsTheNextPrayerAndStatusReportsIt() throws Exception {
        // One minute ahead, so this is the next upcoming event when sync runs.
        long fajr = System.currentTimeMillis() + 60_000;
        assertEquals("ok", bridge(activity).sync(schedule(fajr).toString()));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(fajr, alarm.triggerAtTime);
        // The alarm's PendingIntent carries the prayer name as the "prayer" extra.
        assertEquals("fajr", shadowOf(alarm.operation).getSavedIntent().getStringExtra("prayer"));
        JSONObject status = new JSONObject(bridge(activity).status());
        assertEquals(fajr, status.getLong("nextAlarmTime"));
        assertEquals("fajr", status.getString("nextAlarmPrayer"));
        // Status reports the armed time and prayer and is ready after a successful sync.
        assertTrue(status.getBoolean("ready"));
        // An events value that is not a list, and a payload with empty days and an event named
        // noon, are both answered "invalid".
        assertEquals("invalid", bridge(activity).sync(schedule(fajr).put("events", "none").toString()));
        assertEquals("invalid", bridge(activity).sync("{\"days\":[],\"events\":[{\"prayer\":\"noon\",\"time\":5}]}"));
        // Rejected payloads leave the earlier alarm armed.
        assertEquals(fajr, new JSONObject(bridge(activity).status()).getLong("nextAlarmTime"));
    }

    /** The system's permission dialog closes with these results. */
    void answer(int... results) {
        // The permission request arrives as an activity-for-result intent, which this takes from
        // the shadow.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        // The result copies the requested names back and supplies one result per name, in the
        // given order.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(names, dialog.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void asksNotificationsFirstThenLocationForItsOwnOriginOnly() {
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        // A prompt from a foreign origin is refused at once, without any permission request.
        shadowOf(activity.web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        assertEquals(List.of("https://example.com false"), answers);
        // The page finishes loading before its own origin asks for location.
        client.onPageFinished(activity.web, PAGE);
        shadowOf(activity.web).getWebChromeClient().onGeolocationPermissionsShowPrompt(MainActivity.ORIGIN, callback);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // Notifications are requested first, alone, with request code 102.
        assertEquals(102, first.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, first.requestedPermissions);
        // Denying notifications still moves on to the location request with code 101.
        answer(PackageManager.PERMISSION_DENIED);
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, second.requestCode);
        // Coarse location is granted on the application so that the check after the dialog sees
        // it; with one result denied and the other granted, the own origin's prompt is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("https://example.com false", MainActivity.ORIGIN + " true"), answers);
    }

    @Test
    public void compassSendsRotationReadingsAsHeadings() {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        // Relaunched after adding the sensor, so the new activity finds the rotation vector
        // sensor.
        activity = launch();
        assertTrue(bridge(activity).startCompass());
        idle();
        // startCompass registers the activity as the sensor listener once the main looper runs.
        assertTrue(shadowOf(sensors).hasListener(activity, rotation));
        // A quarter turn about the vertical axis.
        float half = (float) Math.sqrt(0.5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0, 0, half, half}).build());
        String script = shadowOf(activity.web).getLastEvaluatedJavascript();
        // The reading reaches the page as an evaluated script naming the deviceorientationabsolute
        // event with a webkitCompassHeading value.
        assertTrue(script, script.contains("deviceorientationabsolute") && script.contains("webkitCompassHeading:270"));
        bridge(activity).stopCompass();
        idle();
        // stopCompass unregisters the listener after the looper runs.
        assertFalse(shadowOf(sensors).hasListener(activity, rotation));
    }

    @Test
    public void approachReceiverCancelsTheLegacyAlarm() {
        Intent legacy = new Intent(context, ApproachReceiver.class).setAction("com.elsalix.prayer.APPROACH");
        // Registers the older APPROACH alarm with the same intent and request code the receiver is
        // expected to clear.
        PendingIntent pending = PendingIntent.getBroadcast(context, 5103, legacy, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60_000, pending);
        new ApproachReceiver().onReceive(context, legacy);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // FLAG_NO_CREATE returns null only when no matching PendingIntent exists, so this shows
        // the intent was cancelled as well as the alarm.
        assertNull(PendingIntent.getBroadcast(context, 5103, legacy, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }
}
