/*
 * Hosts a single WebView that runs a bundled web app from a virtual https origin and links that
 * page to the app's native services. Requests to that origin are answered locally: /assets/www/
 * paths come from the APK assets, /quran-offline/ paths go to QuranDownloads, and other in-page
 * navigation is handed to an external browser for https links only. Services push events into the
 * page through the static notify methods, which reach the live activity through the weak `current`
 * reference and post onto the main thread. The page calls back through Bridge, registered as
 * "ElsalixNative". Permission prompts run one at a time, notification first and then location,
 * tracked by activePermission.
 */
package com.elsalix.prayer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elsalix.ads.AdsController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MainActivity extends Activity implements SensorEventListener {
    /**
     * Pages load from this https origin, and requests whose host matches it are served by
     * shouldInterceptRequest instead of the network.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Volatile because services write it through notifyPlayback while Bridge.audioState reads it
     * on the JavaScript bridge thread; it holds "inactive" until the first notification.
     */
    static volatile String playbackCode = "inactive";
    /**
     * This flag and the next one are OR-ed every time ads are told about native playback, so
     * clearing one never switches ads back while the other is still set.
     */
    static boolean nativeAdhanPlaying;
    static boolean nativeFajrPreviewPlaying;
    /**
     * Weak so the static notifiers can reach the current instance without keeping a destroyed
     * activity alive; onCreate and onResume replace it, and onDestroy clears it only if it still
     * points at that instance.
     */
    static WeakReference<MainActivity> current = new WeakReference<>(null);
    final Handler main = new Handler(Looper.getMainLooper());
    WebView web;
    SensorManager sensors;
    Sensor rotation;
    /**
     * A WebView geolocation prompt waiting for the runtime permission result; only one is kept,
     * and it is answered in onRequestPermissionsResult or denied in onDestroy.
     */
    GeolocationPermissions.Callback geoCallback;
    String geoOrigin;
    /**
     * elapsedRealtime of the last sensor event forwarded to the page, used for 80 ms throttling;
     * it starts at 0, so the first event always passes.
     */
    long lastSensor;
    /**
     * Remembers that the page asked for the compass, because onPause unregisters the sensor and
     * onResume must register it again.
     */
    boolean wantCompass;
    boolean resumed;
    /**
     * Set once an app page finishes loading; the first notification prompt waits for it.
     */
    boolean permissionPageReady;
    /**
     * Request code of the permission dialog in flight (101 location, 102 notification) or 0 when
     * none, so two system dialogs are never requested at once.
     */
    int activePermission;
    /**
     * True while the page is deciding whether it consumes a back press, so repeated presses are
     * dropped until it answers.
     */
    boolean backPending;
    AdsController ads;

    /**
     * The code is stored even when no activity exists, so audioState can report it later.
     * JSONObject.quote turns it into an escaped JavaScript string literal; for example, error
     * becomes "error" with the quotes.
     */
    static void notifyPlayback(String code) {
        playbackCode = code;
        MainActivity activity = current.get();
        if (activity != null) activity.main.post(() -> {
            WebView view = activity.web;
            if (view != null) view.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('elsalix-native-playback',{detail:{code:"
                    + JSONObject.quote(code) + "}}))",
                null);
        });
    }

    /**
     * Events are dropped while the activity is not resumed. stateJson is placed into the script as
     * the detail object without quoting, so callers must pass a valid JSON object.
     */
    static void notifyQuran(String stateJson) {
        MainActivity activity = current.get();
        if (activity != null) activity.main.post(() -> {
            if (!activity.resumed) return;
            WebView view = activity.web;
            if (view != null) view.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('elsalix-native-quran',{detail:"
                    + stateJson + "}))",
                null);
        });
    }

    /**
     * Sets the adhan flag and tells ads outright that native playback is on, then dispatches an
     * event with no detail.
     */
    static void notifyAdhan() {
        nativeAdhanPlaying = true;
        MainActivity activity = current.get();
        if (activity != null) activity.main.post(() -> {
            AdsController controller = activity.ads;
            if (controller != null) controller.setNativePlayback(true);
            WebView view = activity.web;
            if (view != null)
                view.evaluateJavascript("window.dispatchEvent(new Event('elsalix-native-adhan'))",
                    null);
        });
    }

    /**
     * Recomputes the ads state from both flags instead of passing false, so a running Fajr preview
     * keeps ads in native-playback mode; the page gets no event here.
     */
    static void notifyAdhanFinished() {
        nativeAdhanPlaying = false;
        MainActivity activity = current.get();
        if (activity != null)
            activity.main.post(
                    () -> {
                        AdsController controller = activity.ads;
                        if (controller != null)
                            controller.setNativePlayback(
                                    nativeAdhanPlaying || nativeFajrPreviewPlaying);
                    });
    }

    /**
     * The status is quoted the same way as in notifyPlayback and sent as detail.status.
     */
    static void notifyAnnouncement(String status) {
        MainActivity activity = current.get();
        if (activity != null)
            activity.main.post(
                    () -> {
                        WebView view = activity.web;
                        if (view != null)
                            view.evaluateJavascript(
                                    "window.dispatchEvent(new CustomEvent('elsalix-native-announcement',"
                                            + "{detail:{status:"
                                            + JSONObject.quote(status)
                                            + "}}))",
                                    null);
                    });
    }

    /**
     * Uses the same OR of both flags as notifyAdhanFinished, so stopping the preview never
     * overrides a playing adhan.
     */
    static void notifyFajrPreview(boolean playing) {
        nativeFajrPreviewPlaying = playing;
        MainActivity activity = current.get();
        if (activity != null)
            activity.main.post(
                    () -> {
                        AdsController controller = activity.ads;
                        if (controller != null)
                            controller.setNativePlayback(
                                    nativeAdhanPlaying || nativeFajrPreviewPlaying);
                    });
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Calls AlarmVolumeSession.restore only when AdhanService.active holds no instance.
        if (AdhanService.active.get() == null) AlarmVolumeSession.restore(this);
        current = new WeakReference<>(this);
        getWindow().setStatusBarColor(getColor(R.color.elsalix_shell));
        getWindow().setNavigationBarColor(getColor(R.color.elsalix_shell));
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setBackgroundColor(getColor(R.color.elsalix_shell));
        // The root view pads itself by the system window insets, so the WebView stays inside the
        // status and navigation bars and the shell colour fills the padding.
        layout.setOnApplyWindowInsetsListener(
                (v, insets) -> {
                    v.setPadding(
                            insets.getSystemWindowInsetLeft(),
                            insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(),
                            insets.getSystemWindowInsetBottom());
                    return insets;
                });
        web = new WebView(this);
        // Height 0 with weight 1 makes the WebView take whatever vertical space the layout's other
        // children leave.
        layout.addView(
                web,
                new android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f));
        setContentView(layout);
        // The ads controller gets notifyStatus as a callback and is synced with both playback
        // flags at once, because a notifier may have run before this instance existed.
        ads = new AdsController(this, layout, this::notifyStatus);
        ads.setNativePlayback(nativeAdhanPlaying || nativeFajrPreviewPlaying);
        // On API 33+ back gestures arrive through this callback, and older versions use
        // onBackPressed; both end in handleBack.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher()
                    .registerOnBackInvokedCallback(
                            android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                            this::handleBack);
        // Asks for insets now so the listener above pads the layout on the first pass.
        layout.requestApplyInsets();
        web.setBackgroundColor(getColor(R.color.elsalix_shell));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // File and content access stay off because all page content arrives through request
        // interception on ORIGIN.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Registered before loadUrl so the first page load already sees ElsalixNative.
        web.addJavascriptInterface(new Bridge(), "ElsalixNative");
        web.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(
                            WebView view, WebResourceRequest request) {
                        Uri uri = request.getUrl();
                        // Only the host is compared; a request to any other host returns null, and
                        // the WebView loads it normally.
                        if (!ORIGIN.equals("https://" + uri.getHost())) return null;
                        String path = uri.getPath();
                        // Offline Quran files are served by QuranDownloads, with the request
                        // headers passed on.
                        if (path != null && path.startsWith("/quran-offline/"))
                            return QuranDownloads.response(
                                    MainActivity.this,
                                    uri,
                                    request.getRequestHeaders());
                        // Anything else on this origin is served only under /assets/www/ and only
                        // without "..", so it cannot climb out of the asset folder; every other
                        // path gets an empty 404.
                        if (path == null || !path.startsWith("/assets/www/") || path.contains("..")) return error();
                        try {
                            // strip the leading "/assets/" to get the asset path
                            String asset = path.substring(8);
                            // For example, /assets/www/index.html becomes www/index.html, a path
                            // relative to the assets root.
                            InputStream stream = getAssets().open(asset);
                            Map<String, String> headers = new HashMap<>();
                            // Each response allows the app origin and carries no-cache, so the
                            // WebView revalidates instead of reusing a stored copy.
                            headers.put("Access-Control-Allow-Origin", ORIGIN);
                            headers.put("Cache-Control", "no-cache");
                            return new WebResourceResponse(
                                    mime(asset), "UTF-8", 200, "OK", headers, stream);
                        } catch (IOException exception) {
                            // An asset that cannot be opened gets the same empty 404 as a rejected
                            // path.
                            return error();
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Uri uri = request.getUrl();
                        // Only app pages stay inside the WebView; every other URL is passed to
                        // openExternal, and returning true cancels the in-WebView navigation.
                        if (ORIGIN.equals(uri.getScheme() + "://" + uri.getHost()) && uri.getPath() != null
                                && uri.getPath().startsWith("/assets/www/")) return false;
                        openExternal(uri);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Only app pages refresh status, mark the page ready and start the
                        // permission sequence.
                        if (url.startsWith(ORIGIN + "/assets/www/")) {
                            notifyStatus();
                            permissionPageReady = true;
                            requestFirstNotificationPermission();
                        }
                    }
                });
        web.setWebChromeClient(
                new WebChromeClient() {
                    @Override
                    public void onGeolocationPermissionsShowPrompt(
                            String origin, GeolocationPermissions.Callback callback) {
                        // Prompts from other origins are denied and not retained, so they are
                        // asked again next time.
                        if (!origin.startsWith(ORIGIN)) {
                            callback.invoke(origin, false, false);
                            return;
                        }
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // The grant is not retained, so the WebView asks again on the next
                            // request and a later revoke takes effect.
                            callback.invoke(origin, true, false);
                        } else {
                            // A prompt already waiting is denied before it is replaced, so no
                            // callback is left unanswered.
                            if (geoCallback != null) geoCallback.invoke(geoOrigin, false, false);
                            geoCallback = callback;
                            geoOrigin = origin;
                            requestLocationPermission();
                        }
                    }
                });
        web.loadUrl(ORIGIN + "/assets/www/index.html");
    }

    /**
     * WebView history is used before the activity closes; for example, a back press with one page
     * in history calls goBack, and with none it calls finish.
     */
    void finishBackNavigation() {
        if (isFinishing() || isDestroyed()) return;
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    /**
     * The page decides first: if window.elsalixHandleBack exists and returns true, the result
     * string is "true" and nothing more happens. A missing function makes the expression false, so
     * navigation falls back to finishBackNavigation. backPending is cleared in the callback, or at
     * once if evaluateJavascript throws.
     */
    void handleBack() {
        if (backPending || isFinishing() || isDestroyed()) return;
        if (web == null) {
            finish();
            return;
        }
        backPending = true;
        try {
            web.evaluateJavascript(
                    "typeof window.elsalixHandleBack==='function' && window.elsalixHandleBack()",
                    result -> {
                        backPending = false;
                        if (!"true".equals(result)) finishBackNavigation();
                    });
        } catch (RuntimeException exception) {
            backPending = false;
            finishBackNavigation();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Builds a new empty stream for each call, because a response body stream is read only once.
     */
    static WebResourceResponse error() {
        return new WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not found", null, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Suffixes are matched case-sensitively, and unknown ones fall to text/plain; for example,
     * www/app.JS is served as text/plain.
     */
    static String mime(String path) {
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".ogg")) return "audio/ogg";
        if (path.endsWith(".ttf")) return "font/ttf";
        return "text/plain";
    }

    /**
     * Only https links are opened, with the BROWSABLE category; other schemes and a missing
     * browser are ignored without notice.
     */
    void openExternal(Uri uri) {
        String scheme = uri.getScheme();
        if ("https".equals(scheme))
            try {
                startActivity(
                        new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException ignored) {
            }
    }

    /**
     * Fires a detail-less status event; the page is expected to query the bridge itself for the
     * new state.
     */
    void notifyStatus() {
        if (web != null)
            web.evaluateJavascript(
                    "window.dispatchEvent(new Event('elsalix-native-status'))",
                    null);
    }

    /**
     * Catches any RuntimeException, including ActivityNotFoundException, and returns false so
     * callers can try the next fallback.
     */
    boolean launchSettings(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * When the app-details screen cannot be opened, a long toast tells the user how to reach
     * permissions by hand.
     */
    void appSettings() {
        if (!launchSettings(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())))) {
            Toast.makeText(
                            this,
                            "افتح إعدادات الهاتف ← التطبيقات ← صلاتي ← الأذونات",
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Falls back from the app's notification settings to app details, and then to the toast.
     */
    void notificationSettings() {
        if (!launchSettings(
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()))) {
            appSettings();
        }
    }

    /**
     * Same action as requestBackgroundPermission.
     */
    void permissions() {
        requestBackgroundPermission();
    }

    /**
     * When exact alarms are already allowed, the next prayer is scheduled from now and the page is
     * told. Otherwise the user is sent to the exact-alarm settings, and the return is handled by
     * onResume's rescheduling.
     */
    void requestBackgroundPermission() {
        if (isFinishing() || isDestroyed()) return;
        if (PrayerSchedule.exactAlarmsAllowed(this)) {
            PrayerSchedule.scheduleNext(this, System.currentTimeMillis());
            Toast.makeText(this, "مسموح بالأذان في الخلفية", Toast.LENGTH_SHORT).show();
            notifyStatus();
            return;
        }
        openExactSettings();
    }

    /**
     * True only on API 33+ when notifications are not granted and no dialog answer was recorded;
     * once recorded it stays false even if the user denied.
     */
    boolean notificationDecisionPending() {
        return Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && !getPreferences(MODE_PRIVATE)
                        .getBoolean("notificationDecisionRecorded", false);
    }

    /**
     * Runs only with a geolocation prompt waiting and no dialog in flight. A pending notification
     * decision goes first, and the location request resumes from onRequestPermissionsResult.
     */
    void requestLocationPermission() {
        if (geoCallback == null || activePermission != 0 || isFinishing() || isDestroyed()) return;
        if (notificationDecisionPending()) {
            requestFirstNotificationPermission();
            return;
        }
        activePermission = 101;
        requestPermissions(
                new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                },
                101);
    }

    /**
     * This method and requestLocationPermission call each other without looping, because each
     * hands over only when the opposite pending check holds. For example, with the notification
     * decision recorded and a geolocation prompt waiting, this method goes straight to the
     * location request.
     */
    void requestFirstNotificationPermission() {
        if (!permissionPageReady || !resumed || activePermission != 0 || isFinishing() || isDestroyed()) return;
        if (!notificationDecisionPending()) {
            requestLocationPermission();
            return;
        }
        activePermission = 102;
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 102);
    }

    /**
     * User-initiated path. The system prompt is shown if it was never asked or the system still
     * allows a rationale, and it uses code 102 so its result is recorded as in the first-run flow.
     * After a permanent denial both checks fail, so the user gets the confirmation dialog or a
     * dialog offering system settings.
     */
    void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && (!getPreferences(MODE_PRIVATE).getBoolean("notificationAsked", false)
                        || shouldShowRequestPermissionRationale(
                                Manifest.permission.POST_NOTIFICATIONS))) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked", true).apply();
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 102);
            return;
        }
        if (PrayerSchedule.notificationsAllowed(this)) {
            showNotificationConfirmation();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("السماح بإشعارات صلاتي؟")
                .setMessage("يحتاج هاتفك إلى تفعيل الإشعارات من إعدادات النظام. اختر السماح لفتحها وتفعيلها.")
                .setItems(
                        new String[] {"السماح", "عدم السماح"},
                        (dialog, which) -> {
                            // Index 0 is the first item, which opens notification settings; the
                            // other item only refreshes status.
                            if (which == 0) notificationSettings();
                            else notifyStatus();
                        })
                .show();
    }

    /**
     * Builds a right-to-left card dialog entirely in code, with dp sizes converted by density; at
     * density 3, for example, pad is 72 px and the button is 144 px tall.
     */
    void showNotificationConfirmation() {
        if (isFinishing() || isDestroyed()) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = getResources().getDisplayMetrics().density;
        int ink = getColor(R.color.elsalix_ink_dark);
        int surface = getColor(R.color.elsalix_surface_dark);

        android.widget.LinearLayout card = new android.widget.LinearLayout(this);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = (int) (24 * density);
        card.setPadding(pad, pad, pad, pad);
        android.graphics.drawable.GradientDrawable panel =
                new android.graphics.drawable.GradientDrawable();
        panel.setColor(surface);
        panel.setCornerRadius(24 * density);
        card.setBackground(panel);

        android.widget.TextView title = new android.widget.TextView(this);
        title.setText("الإشعارات مفعّلة");
        title.setTextColor(ink);
        title.setTextSize(21);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(title);

        android.widget.TextView message = new android.widget.TextView(this);
        message.setText("الإشعارات مسموحة بالفعل لتطبيق صلاتي.");
        message.setTextColor(ink);
        message.setTextSize(16);
        message.setLineSpacing(5 * density, 1f);
        android.widget.LinearLayout.LayoutParams params =
                new android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (12 * density);
        params.bottomMargin = pad;
        card.addView(message, params);

        android.widget.Button ok = new android.widget.Button(this);
        ok.setText("حسنًا");
        ok.setTextSize(16);
        ok.setTextColor(getColor(R.color.elsalix_action_ink));
        ok.setAllCaps(false);
        android.graphics.drawable.GradientDrawable okBackground =
                new android.graphics.drawable.GradientDrawable();
        okBackground.setColor(getColor(R.color.elsalix_action));
        okBackground.setCornerRadius(14 * density);
        ok.setBackground(okBackground);
        card.addView(ok, new android.widget.LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            (int) (48 * density)));
        ok.setOnClickListener(view -> {
            dialog.dismiss();
            notifyStatus();
        });
        dialog.setContentView(card);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded panel corners show, with the rest
            // of the screen dimmed to half.
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.5f);
        }
        dialog.show();
        // Width is the smaller of 380 dp and the screen width minus 40 dp; for example, a 1080 px
        // screen at density 3 gives min(1140, 960) = 960 px.
        if (window != null)
            window.setLayout(
                    Math.min(
                            (int) (380 * density),
                            getResources().getDisplayMetrics().widthPixels - (int) (40 * density)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
    }

    void openExactSettings() {
        // Below API 31 exact alarms need no special access, so there is nothing to open and only
        // the status is refreshed.
        if (Build.VERSION.SDK_INT < 31) {
            notifyStatus();
            return;
        }
        // Tries the exact-alarm screen for this package, then the generic one, then app details.
        if (!launchSettings(
                        new Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + getPackageName())))
                && !launchSettings(
                        new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))) {
            appSettings();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int request,
            String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Clears the in-flight marker only for this class's own request codes.
        if (request == 101 || request == 102) activePermission = 0;
        if (request == 101 && geoCallback != null) {
            // Reads the current grant state instead of the results array, and coarse access alone
            // counts as granted.
            boolean granted =
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
        }
        if (request == 102) {
            // An empty results array means the dialog was interrupted, so nothing is recorded and
            // the location step is not started.
            if (results.length > 0)
                getPreferences(MODE_PRIVATE).edit()
                        .putBoolean("notificationDecisionRecorded", true)
                        .putBoolean("notificationAsked", true)
                        .apply();
            PrayerSchedule.scheduleNext(this, System.currentTimeMillis());
            notifyStatus();
            if (results.length > 0) requestLocationPermission();
        }
        // Posted so the next step in the sequence runs after this callback returns, with
        // activePermission already cleared.
        if (results.length > 0) main.post(this::requestFirstNotificationPermission);
    }

    /**
     * Re-registers this instance and posts the first-permission check so it runs after resume
     * completes. Ads and the WebView are resumed and the page gets a resume event. The compass is
     * registered again if wanted, and the schedule and widgets are refreshed to pick up changes
     * made while away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        current = new WeakReference<>(this);
        resumed = true;
        main.post(this::requestFirstNotificationPermission);
        if (ads != null) {
            ads.setNativePlayback(nativeAdhanPlaying || nativeFajrPreviewPlaying);
            ads.resume();
        }
        if (web != null) {
            web.onResume();
            web.evaluateJavascript("window.dispatchEvent(new Event(\"elsalix-native-resume\"))", null);
        }
        if (wantCompass && rotation != null)
            sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
        PrayerSchedule.scheduleNext(this, System.currentTimeMillis());
        PrayerWidget.updateAll(this);
        notifyStatus();
    }

    @Override
    protected void onPause() {
        // Cleared first so sensor events and Quran events still arriving are dropped; the sensor
        // is unregistered whether or not the compass was wanted.
        resumed = false;
        if (ads != null) ads.pause();
        sensors.unregisterListener(this);
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (ads != null) ads.destroy();
        // A geolocation prompt still waiting is denied so the page is not left waiting.
        if (geoCallback != null) geoCallback.invoke(geoOrigin, false, false);
        // A newer instance may already have replaced current, so only this instance's own
        // reference is cleared.
        if (current.get() == this) current.clear();
        sensors.unregisterListener(this);
        if (web != null) {
            web.removeJavascriptInterface("ElsalixNative");
            web.destroy();
            // Set to null so runnables already posted by the notifiers see no WebView and do
            // nothing.
            web = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Forwards at most one event per 80 ms and only while resumed with a live WebView.
        if (!resumed || web == null || SystemClock.elapsedRealtime() - lastSensor < 80) return;
        lastSensor = SystemClock.elapsedRealtime();
        float[] rotationMatrix = new float[9];
        float[] values = new float[3];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, values);
        // The azimuth is turned into a heading from 0 to 360; for example, -90 degrees gives (-90
        // + 360) % 360 = 270.
        double heading = (Math.toDegrees(values[0]) + 360) % 360;
        double beta = Math.toDegrees(values[1]);
        double gamma = Math.toDegrees(values[2]);
        // forward the heading to the page as a synthetic orientation event
        String script =
                "(()=>{const e=new Event('deviceorientationabsolute');"
                        + "Object.assign(e,{absolute:false,webkitCompassHeading:"
                        + heading
                        + ",webkitCompassAccuracy:"
                        + (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ? 60 : 10)
                        + ",beta:"
                        + beta
                        + ",gamma:"
                        + gamma
                        + "});window.dispatchEvent(e)})()";
        web.evaluateJavascript(script, null);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * JavaScript calls these methods on the WebView's bridge thread, not the main thread. Methods
     * that touch services, dialogs, ads or sensors post to main, while pure queries return
     * directly.
     */
    final class Bridge {
        @JavascriptInterface
        public String quranPlay(String json) {
            return QuranService.start(MainActivity.this, json);
        }

        @JavascriptInterface
        public String quranState() {
            return QuranService.state();
        }

        @JavascriptInterface
        public String quranQueue() {
            return QuranService.queue();
        }

        @JavascriptInterface
        public void quranPause(String token) {
            // The page's token is passed through with a command name; for pause, resume and stop
            // the seek and option arguments are unused placeholders.
            QuranService.command(token, "PAUSE", 0, false, false);
        }

        @JavascriptInterface
        public void quranResume(String token) {
            QuranService.command(token, "PLAY", 0, false, false);
        }

        @JavascriptInterface
        public void quranStop(String token) {
            QuranService.command(token, "STOP", 0, false, false);
        }

        @JavascriptInterface
        public void quranSeek(String token, long milliseconds) {
            QuranService.command(token, "SEEK", milliseconds, false, false);
        }

        @JavascriptInterface
        public void quranOptions(String token, boolean repeat, boolean shuffle) {
            QuranService.command(token, "OPTIONS", 0, repeat, shuffle);
        }

        @JavascriptInterface
        public String quranDownloadStatus(String json) {
            return QuranDownloads.status(MainActivity.this, json);
        }

        @JavascriptInterface
        public String downloadQuran(String json, int capacityMB) {
            // capacityMB is passed through unchanged; this class does no range check on it.
            return QuranDownloads.download(MainActivity.this, json, capacityMB);
        }

        @JavascriptInterface
        public String cancelQuranDownloads(String json) {
            return QuranDownloads.cancel(MainActivity.this, json);
        }

        @JavascriptInterface
        public String deleteQuranDownload(String json, int capacityMB) {
            return QuranDownloads.delete(MainActivity.this, json, capacityMB);
        }

        @JavascriptInterface
        public String quranOfflineUrl(String reciter, int surah) {
            return QuranDownloads.localUrl(MainActivity.this, reciter, surah);
        }

        @JavascriptInterface
        public void setAdhanVolume(double value) {
            // NaN and infinite values are dropped before posting.
            if (!Double.isFinite(value)) return;
            main.post(() -> AdhanService.volume(value));
        }

        @JavascriptInterface
        public String audioState() {
            // Returns the last code sent to notifyPlayback, or "inactive" if none has been sent.
            return playbackCode;
        }

        @JavascriptInterface
        public void previewAdhan(String kind, String voice, double value) {
            // kind must be adhan or dua, and String.matches needs the whole voice to match one
            // name, so makkah passes and makkah2 fails.
            if (!("adhan".equals(kind) || "dua".equals(kind))) return;
            if (!voice.matches("nufais|qatami|makkah|aqsa")) return;
            if (!Double.isFinite(value)) return;
            main.post(
                    () -> {
                        try {
                            startForegroundService(
                                    new Intent(MainActivity.this, AdhanService.class)
                                            .putExtra("preview", true)
                                            .putExtra("kind", kind)
                                            .putExtra("voice", voice)
                                            .putExtra("volume", Math.max(0d, Math.min(1d, value)))
                                            .putExtra("prayer", "dhuhr"));
                        } catch (RuntimeException exception) {
                            // A failed start is reported to the page as the error playback code.
                            notifyPlayback("error");
                        }
                    });
        }

        @JavascriptInterface
        public String platform() {
            return "android";
        }

        @JavascriptInterface
        public void setAdContext(String context, boolean webAudio) {
            main.post(
                    () -> {
                        if (ads != null) ads.setContext(context, webAudio);
                    });
        }

        @JavascriptInterface
        public String adPrivacyStatus() {
            // Built by concatenation, for example {"enabled":true,"privacyRequired":false}; with
            // no controller both values are false.
            return "{\"enabled\":" + (ads != null && ads.enabled())
                    + ",\"privacyRequired\":" + (ads != null && ads.privacyRequired()) + "}";
        }

        @JavascriptInterface
        public void showAdPrivacyOptions() {
            main.post(() -> {
                if (ads != null) ads.showPrivacyOptions();
            });
        }

        @JavascriptInterface
        public String status() {
            return PrayerSchedule.status(MainActivity.this);
        }

        @JavascriptInterface
        public String sync(String json) {
            try {
                // Any exception from parsing or syncing is returned to the page as "invalid";
                // widgets refresh only after a successful sync.
                PrayerSchedule.sync(MainActivity.this, json);
                PrayerWidget.updateAll(MainActivity.this);
                return "ok";
            } catch (Exception exception) {
                return "invalid";
            }
        }

        @JavascriptInterface
        public void requestPermissions() {
            main.post(MainActivity.this::requestBackgroundPermission);
        }

        @JavascriptInterface
        public void requestNotifications() {
            main.post(MainActivity.this::requestNotificationPermission);
        }

        @JavascriptInterface
        public void requestBackgroundAdhan() {
            // Same action as requestPermissions.
            main.post(MainActivity.this::requestBackgroundPermission);
        }

        @JavascriptInterface
        public void stopAdhan() {
            main.post(
                    () -> {
                        // Both services are stopped, but cancelled is recorded only when
                        // stopService reports the Fajr preview service was running.
                        stopService(new Intent(MainActivity.this, AdhanService.class));
                        if (stopService(new Intent(MainActivity.this, FajrPreviewService.class)))
                            ArabicSpeech.record(MainActivity.this, "cancelled");
                    });
        }

        @JavascriptInterface
        public void stopAnnouncement() {
            main.post(
                    () -> {
                        if (stopService(new Intent(MainActivity.this, FajrPreviewService.class)))
                            ArabicSpeech.record(MainActivity.this, "cancelled");
                    });
        }

        @JavascriptInterface
        public void previewAnnouncement(String kind, String prayer) {
            // The only announcement accepted has both kind and prayer equal to fajr; null
            // arguments are rejected before equals is called.
            if (kind == null || prayer == null) return;
            if (!kind.equals("fajr") || !prayer.equals("fajr")) return;
            main.post(
                    () -> {
                        try {
                            startForegroundService(
                                    new Intent(MainActivity.this, FajrPreviewService.class)
                                            .putExtra("preview", true)
                                            .putExtra("kind", kind)
                                            .putExtra("prayer", prayer));
                        } catch (RuntimeException exception) {
                            ArabicSpeech.record(MainActivity.this, "error");
                        }
                    });
        }

        @JavascriptInterface
        public void openNotifications() {
            main.post(
                    MainActivity.this::notificationSettings);
        }

        @JavascriptInterface
        public boolean startCompass() {
            // Returns false at once when the device has no rotation-vector sensor. Otherwise
            // registration runs on main, but only while resumed; if paused, onResume registers it
            // because wantCompass is set.
            if (rotation == null) return false;
            main.post(
                    () -> {
                        wantCompass = true;
                        if (resumed) sensors.registerListener(MainActivity.this, rotation, SensorManager.SENSOR_DELAY_GAME);
                    });
            return true;
        }

        @JavascriptInterface
        public void stopCompass() {
            main.post(
                    () -> {
                        wantCompass = false;
                        // Unregisters this listener from every sensor, which is only the rotation
                        // vector here.
                        sensors.unregisterListener(MainActivity.this);
                    });
        }

        @JavascriptInterface
        public boolean pinWidget() {
            AppWidgetManager manager = getSystemService(AppWidgetManager.class);
            // true only means the launcher supports pinning and the request was posted, not that
            // the user placed the widget.
            if (!manager.isRequestPinAppWidgetSupported()) return false;
            main.post(
                    () -> manager.requestPinAppWidget(new ComponentName(MainActivity.this, PrayerWidget.class), null, null));
            return true;
        }
    }
}
