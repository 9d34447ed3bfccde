/*
 * Manages one anchored adaptive banner appended to a root layout, gated by UMP consent, the
 * current tab, foreground state and audio playback. Public setters record state, then call
 * `startInternal`, which runs the consent check once, and `update`. `update` moves step by step:
 * it hides when ineligible, initializes Mobile Ads once through `AdInitialization` under a
 * 45-second timeout, creates a banner sized to the available width, requests it at most once per
 * 60 seconds, and shows it once loaded. Entry points and SDK callbacks run inside `guard`, which
 * skips work once destroyed, disabled or finishing and turns any thrown error into a permanent
 * disable via `fail`.
 */
package com.elsalix.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdsController {
    private final Activity activity;
    private final LinearLayout root;
    private final LinearLayout container;
    /**
     * Main-looper handler used to post the retry and timeout tasks and to move `fail` onto the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AdInitialization initialization = new AdInitialization();
    private final Runnable onStatus;
    private ConsentInformation consent;
    private AdView banner;
    private boolean initializing, initialized, foreground, webAudio, nativeAudio;
    /**
     * Volatile so values written by `fail` and `refreshPrivacy` are visible to callers of the
     * public accessors on any thread.
     */
    private volatile boolean privacyRequired;
    private boolean loading, loaded, consentBusy, destroyed, started;
    private volatile boolean disabled;
    /**
     * Elapsed-realtime millis of the last `loadAd`; 0 means no attempt since the banner was last
     * reset.
     */
    private long lastAttempt;
    private String tab = "";
    /**
     * Width in dp the current banner was built for, compared on layout changes.
     */
    private int bannerWidth;
    /**
     * Retries consent and loading only while conditions allow; clearing `started` when consent
     * still forbids ads lets `startInternal` request fresh consent info instead of returning
     * early.
     */
    private final Runnable retry = () -> guard(() -> {
        if (foreground && isTimes(tab) && !webAudio && !nativeAudio && !consentBusy) {
            if (consent != null && !consent.canRequestAds()) started = false;
            startInternal();
            update();
        }
    });
    /**
     * Permanently disables ads unless initialization success removes this task within 45 seconds.
     */
    private final Runnable initializationTimeout = () ->
            fail(new IllegalStateException("Ad initialization timed out"));

    public AdsController(Activity activity, LinearLayout root, Runnable onStatus) {
        this.activity = activity;
        this.root = root;
        this.onStatus = onStatus;
        container = new LinearLayout(activity);
        container.setId(View.generateViewId());
        container.setContentDescription("إعلان / Advertisement");
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setBackgroundColor(Color.rgb(11, 14, 19));
        container.setPadding(0, dp(8), 0, 0);
        container.setVisibility(View.GONE);
        // The container is appended as the last child of root and stays hidden until a banner
        // loads.
        root.addView(container, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addOnLayoutChangeListener((view, left, top, right, bottom, ol, ot, or, ob) -> guard(() -> {
            // Adaptive sizes are fixed at creation, so the banner is rebuilt only when the root's
            // width changed and the dp width differs, e.g. rotating from 360 dp to 640 dp.
            if (right - left != or - ol && banner != null && widthDp() != bannerWidth) {
                destroyBanner();
                update();
            }
        }));
    }

    private void retryLater() {
        // Removing first keeps at most one pending retry, always 60 seconds after the latest call.
        main.removeCallbacks(retry);
        if (alive()) main.postDelayed(retry, 60_000);
    }

    private boolean isTimes(String value) { return "times".equals(value); }

    /**
     * Logs, persists the latest stage, code and message, and notifies `onStatus`; a persistence
     * failure is swallowed so the notification still happens.
     */
    private void diagnostic(String stage, int code, String detail) {
        android.util.Log.w("ElsalixAds", stage + ": " + code + " " + detail);
        try {
            activity.getSharedPreferences("elsalix_ads_diagnostics", Activity.MODE_PRIVATE)
                    .edit()
                    .putString("stage", stage)
                    .putInt("code", code)
                    .putString("message", detail)
                    .putLong("time", System.currentTimeMillis())
                    .apply();
        } catch (RuntimeException ignored) {}
        onStatus.run();
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private int widthDp() {
        int pixels = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        // Before layout the root width is 0, so the screen width is used; e.g. 1080 px at density
        // 3.0 gives 360 dp.
        if (pixels <= 0) pixels = activity.getResources().getDisplayMetrics().widthPixels;
        return (int) (pixels / activity.getResources().getDisplayMetrics().density);
    }

    private boolean alive() { return !destroyed && !disabled && !activity.isFinishing() && !activity.isDestroyed(); }

    private void guard(Runnable action) {
        if (!alive()) return;
        try {
            action.run();
        } catch (RuntimeException | LinkageError error) {
            fail(error);
        }
    }

    private void fail(Throwable error) {
        Looper main = Looper.getMainLooper();
        // `fail` can be reached from a worker thread when an executor rejects a task, so it
        // re-posts itself to the main thread before touching views.
        if (Looper.myLooper() != main) {
            this.main.post(() -> fail(error));
            return;
        }
        // Only the first failure acts, and nothing resets `disabled`, so ads stay off for this
        // controller's lifetime.
        if (destroyed || disabled) return;
        disabled = true;
        privacyRequired = false;
        consentBusy = false;
        initialization.cancel();
        this.main.removeCallbacks(initializationTimeout);
        this.main.removeCallbacks(retry);
        container.setVisibility(View.GONE);
        android.util.Log.e("ElsalixAds", "Advertising disabled after SDK failure", error);
        try {
            activity.getSharedPreferences("elsalix_ads_diagnostics", Activity.MODE_PRIVATE)
                    .edit().putString("lastError", android.util.Log.getStackTraceString(error)).apply();
        } catch (RuntimeException ignored) {}
        // Teardown errors are ignored so `onStatus` still runs.
        try { destroyBanner(); } catch (RuntimeException | LinkageError ignored) {}
        onStatus.run();
    }

    public String diagnostics() {
        android.content.SharedPreferences values = activity.getSharedPreferences(
                "elsalix_ads_diagnostics", Activity.MODE_PRIVATE);
        JSONObject result = new JSONObject();
        try {
            // A disabled controller reports "disabled" over the stored stage; `code` is -1 when
            // nothing has been recorded.
            result.put("stage", disabled ? "disabled" : values.getString("stage", "waiting"));
            result.put("code", values.getInt("code", -1));
            result.put("message", values.getString("message", ""));
            result.put("loaded", loaded);
            result.put("production", true);
        } catch (JSONException ignored) {}
        return result.toString();
    }

    public boolean enabled() { return !disabled; }
    public boolean privacyRequired() { return privacyRequired; }

    public void start() { guard(this::startInternal); }

    private void startInternal() {
        // Requests consent at most once until `retry` clears `started`, and only on the "times"
        // tab, in the foreground and with no audio playing.
        if (started || nativeAudio || webAudio || !foreground || !isTimes(tab)) return;
        started = true;
        // `consentBusy` makes `eligible` false and blocks `retry` until one of the consent
        // callbacks clears it.
        consentBusy = true;
        diagnostic("consent", 0, "Checking consent");
        consent = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
        // After the info update, the form is shown only if UMP requires it; a null form error
        // means done, while any error schedules a retry.
        consent.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> guard(() -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                        error -> guard(() -> {
                            consentBusy = false;
                            if (error != null) {
                                diagnostic("consent_form", error.getErrorCode(), error.getMessage());
                                retryLater();
                            }
                            refreshPrivacy();
                            update();
                        }))),
                error -> guard(() -> {
                    consentBusy = false;
                    diagnostic("consent_update", error.getErrorCode(), error.getMessage());
                    retryLater();
                    refreshPrivacy();
                    update();
                }));
        // Runs immediately with cached consent state; `update` here only hides the container,
        // because `consentBusy` is still true.
        refreshPrivacy();
        update();
    }

    private void refreshPrivacy() {
        // True only when UMP reports privacy options as REQUIRED; a null `consent` gives false.
        privacyRequired = consent != null && consent.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        onStatus.run();
    }

    private boolean eligible() {
        // Web and native audio both count as playback.
        return alive() && !consentBusy && consent != null && AdVisibility.mayRequest(
                tab, webAudio || nativeAudio, foreground, consent.canRequestAds());
    }

    public void setContext(String nextTab, boolean nextWebAudio) {
        guard(() -> {
            tab = nextTab;
            webAudio = nextWebAudio;
            startInternal();
            update();
            // When consent currently forbids ads, a retry is scheduled so consent is requested
            // again later.
            if (foreground && isTimes(tab) && !webAudio && consent != null && !consentBusy
                    && !consent.canRequestAds()) {
                retryLater();
            }
        });
    }
    public void setNativePlayback(boolean value) {
        guard(() -> {
            nativeAudio = value;
            startInternal();
            update();
        });
    }

    public void resume() {
        guard(() -> {
            foreground = true;
            startInternal();
            update();
            if (consent != null && !consent.canRequestAds()) retryLater();
        });
    }

    public void pause() {
        guard(() -> {
            foreground = false;
            // Pausing cancels any retry; `resume` schedules one again only when consent still
            // forbids ads.
            main.removeCallbacks(retry);
            update();
        });
    }

    private void update() {
        if (!alive()) return;
        if (!eligible()) {
            container.setVisibility(View.GONE);
            // The banner is paused but kept, so it can resume later without a new request.
            if (banner != null) banner.pause();
            return;
        }
        if (!initialized) {
            // Prevents a second initialization while the first is pending; only the success path
            // clears this flag.
            if (initializing) return;
            initializing = true;
            diagnostic("initializing", 0, "Initializing Google Mobile Ads");
            main.removeCallbacks(initializationTimeout);
            main.postDelayed(initializationTimeout, 45_000);
            // Limit ads to general-audience content.
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                    .build());
            // Each worker task gets its own new thread and main delivery uses `runOnUiThread`. The
            // starter completes when `MobileAds` reports initialization status. Configuration
            // mutes ads. Success cancels the timeout and re-enters `update` to build the banner,
            // and any failure goes to `fail`.
            initialization.start(task -> new Thread(task, "elsalix-ad-init").start(),
                    activity::runOnUiThread,
                    // The SDK is initialized from a dedicated worker thread.
                    done -> MobileAds.initialize(activity.getApplicationContext(),
                            status -> done.run()),
                    () -> { if (alive()) { MobileAds.setAppMuted(true); MobileAds.setAppVolume(0f); } },
                    () -> guard(() -> {
                        main.removeCallbacks(initializationTimeout);
                        initialized = true;
                        initializing = false;
                        update();
                    }),
                    this::fail);
            return;
        }
        if (banner == null) {
            int width = widthDp();
            // Below 200 dp no banner is created; a later `update` tries again.
            if (width < 200) return;
            bannerWidth = width;
            banner = new AdView(activity);
            banner.setAdUnitId(BuildConfig.BANNER_ID);
            banner.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, width));
            container.addView(banner, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Captured so callbacks from a banner that was since destroyed or replaced are
            // ignored.
            final AdView requestView = banner;
            banner.setAdListener(new AdListener() {
                @Override public void onAdLoaded() { guard(() -> {
                    if (banner != requestView) return;
                    loaded = true;
                    loading = false;
                    // A successful load cancels any pending retry.
                    main.removeCallbacks(retry);
                    diagnostic("loaded", 0, "Banner loaded");
                    update();
                }); }
                @Override public void onAdFailedToLoad(LoadAdError error) { guard(() -> {
                    if (banner != requestView) return;
                    loaded = false;
                    loading = false;
                    container.setVisibility(View.GONE);
                    diagnostic("banner_load", error.getCode(), error.getMessage());
                    // A failed load hides the container and tries again in 60 seconds.
                    retryLater();
                }); }
            });
        }
        // Each eligible `update` resumes and shows an already loaded banner.
        if (loaded) {
            banner.resume();
            container.setVisibility(View.VISIBLE);
            return;
        }
        if (loading) return;
        // Requests are throttled to one per 60 seconds; e.g. an update 20 s after a failed attempt
        // makes no request and schedules a retry instead.
        if (lastAttempt != 0 && SystemClock.elapsedRealtime() - lastAttempt < 60_000) {
            if (!loaded && !loading) retryLater();
            return;
        }
        // Set before `loadAd` so re-entrant updates return at the `loading` check rather than
        // issuing a second request.
        loading = true;
        lastAttempt = SystemClock.elapsedRealtime();
        diagnostic("loading", 0, "Requesting banner");
        banner.loadAd(new AdRequest.Builder().build());
    }

    public void showPrivacyOptions() {
        guard(() -> {
            // The privacy form opens only when UMP requires privacy options and no consent flow is
            // running.
            if (!privacyRequired || consentBusy) return;
            consentBusy = true;
            container.setVisibility(View.GONE);
            if (banner != null) banner.pause();
            UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> guard(() -> {
                consentBusy = false;
                // Destroying the banner and resetting `lastAttempt` lets the next request follow
                // the updated consent choice immediately.
                destroyBanner();
                refreshPrivacy();
                update();
            }));
        });
    }

    private void destroyBanner() {
        // Fields are cleared before the old view is destroyed, so its late callbacks fail the
        // `requestView` identity check.
        AdView current = banner;
        banner = null;
        loaded = false;
        loading = false;
        lastAttempt = 0;
        container.setVisibility(View.GONE);
        if (current != null) {
            container.removeView(current);
            current.destroy();
        }
    }

    public void destroy() {
        // Setting `destroyed` makes `alive` false, so every later entry point and callback is
        // ignored; `onStatus` is not notified here.
        destroyed = true;
        initialization.cancel();
        main.removeCallbacks(initializationTimeout);
        main.removeCallbacks(retry);
        try {
            destroyBanner();
        } catch (RuntimeException | LinkageError error) {
            android.util.Log.w("ElsalixAds", "Ad cleanup failed", error);
        }
    }
}
