/*
 * Drives the app under Robolectric and holds the helpers that other tests import statically.
 * launch builds MainActivity from a launcher intent. bridge pulls the object the activity
 * registered on its WebView under ElsalixNative. schedule builds the JSON that a sync call takes,
 * and started, idle and await run services and the main looper. The start test chains them: it
 * launches, reads the last URL the WebView loaded, passes it as a main-frame GET through the
 * WebViewClient's shouldInterceptRequest, and prints the response status, the MIME type and the
 * bridge's status().
 */
package com.elsalix.prayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does, with Robolectric as its host, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** A request as the WebView makes it for a page URL. */
    static WebResourceRequest request(String url, Map<String, String> headers) {
        // Every answer is fixed: a main-frame GET with a user gesture and no redirect, so the
        // request looks to the client like a top-level page load. headers is handed back exactly
        // as given.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** MainActivity created, started and resumed, as the launcher starts it. */
    static MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start, postCreate, resume and visible in that order, so the returned
        // activity is fully resumed with its views attached.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The bridge that the activity hands the page as ElsalixNative. */
    static MainActivity.Bridge bridge(MainActivity activity) {
        // This gives null when nothing was added under that name, and the cast fails only if
        // something of another type was.
        return (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("ElsalixNative");
    }

    /**
     * The same schedule, with the zone fixed to UTC.
     */
    static JSONObject schedule(long fajr) throws JSONException {
        return schedule(fajr, "UTC");
    }

    /**
     * A schedule as the page syncs it: the day of fajr in zone with its six times, the five prayers
     * as events, and the default settings.
     */
    static JSONObject schedule(long fajr, String zone) throws JSONException {
        // The date key is fajr's calendar day in zone, not in the JVM's default zone: fajr at
        // 23:00 UTC falls on the next date in a zone three hours ahead.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone(zone));
        JSONObject day = new JSONObject().put("date", date.format(new Date(fajr)));
        JSONArray events = new JSONArray();
        String[] keys = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
        // These are minutes after fajr: sunrise 1h30, dhuhr 7h, asr 10h, maghrib 13h, isha 14h30.
        // With fajr at 04:30 that puts dhuhr at 11:30, maghrib at 17:30 and isha at 19:00.
        long[] hours = {0, 90, 420, 600, 780, 870};
        for (int i = 0; i < keys.length; i++) {
            // hours is a long[], so hours[i] * 60_000 is computed in long and cannot overflow int.
            day.put(keys[i], fajr + hours[i] * 60_000);
            if (i != 1) events.put(new JSONObject().put("prayer", keys[i]).put("time", fajr + hours[i] * 60_000));
        }
        // WidgetTest expects this name back in the widget's location text.
        return new JSONObject().put("name", "مكة").put("zone", zone).put("enabled", true)
                .put("voice", "nufais").put("volume", 1).put("dua", true).put("fajrAnnouncement", true)
                .put("silentMode", true).put("days", new JSONArray().put(day)).put("events", events);
    }

    /** Builds the service that the app last asked Android to start, with that intent, and starts it. */
    static <T extends Service> ServiceController<T> started(Class<T> type) {
        // Robolectric records each started-service intent in call order, so scanning from the end
        // finds the most recent one for this class.
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (int i = all.size() - 1; i >= 0; i--)
            if (type.getName().equals(all.get(i).getComponent().getClassName()))
                return Robolectric.buildService(type, all.get(i)).create().startCommand(0, 1);
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    static void idle() {
        // Runs every task now due on the main looper; tasks posted for a later time stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while workers go on; fails after about ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The loop makes at most about 2001 passes of idle plus a 5 ms sleep, roughly ten seconds.
        // The real sleep lets other threads finish work that they post back to the looper.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 2000) throw new AssertionError("timed out");
            idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void start() {
        MainActivity activity = launch();
        WebView web = activity.web;
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        // Feeds the loaded URL back through the app's own WebViewClient with no headers, so page
        // is whatever the client serves for that address.
        WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(web, request(url, Map.of()));
        System.out.println("loaded: " + url);
        System.out.println("served: " + page.getStatusCode() + " " + page.getMimeType());
        System.out.println("status(): " + bridge(activity).status());
    }
}
