/*
 * Drives the ads controller of MainActivity through the page bridge under Robolectric, checking
 * when the banner container is visible, that privacy options rebuild the banner, that an ad SDK
 * failure turns ads off permanently, and that AdInitialization reports exactly one outcome. Each
 * test first fills the activity and bridge fields through launch and bridge, and the helpers
 * context, container and showBanner rely on them. Visibility changes only appear after the main
 * looper runs, so every bridge call is followed by idle or await before an assertion.
 */
package com.elsalix.prayer;

import static com.elsalix.prayer.Start.await;
import static com.elsalix.prayer.Start.bridge;
import static com.elsalix.prayer.Start.idle;
import static com.elsalix.prayer.Start.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elsalix.ads.AdInitialization;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    MainActivity activity;
    MainActivity.Bridge bridge;

    /** The banner's container, which the ads controller adds below the page. */
    ViewGroup container() {
        // Takes the second child of the WebView's parent, so it relies on the banner container
        // being placed directly after the page in that layout.
        return (ViewGroup) ((ViewGroup) activity.web.getParent()).getChildAt(1);
    }

    void context(String tab, boolean pageAudio) {
        bridge.setAdContext(tab, pageAudio);
        // Runs the main looper so the visibility change caused by the new context is applied
        // before the caller asserts.
        idle();
    }

    void showBanner() throws InterruptedException {
        activity = launch();
        bridge = bridge(activity);
        context("times", false);
        // The banner appears asynchronously, so this waits for it rather than asserting straight
        // after the context call.
        await(() -> container().getVisibility() == View.VISIBLE);
    }

    @Test
    public void bannerShowsOnTimesOnlyWhileNothingPlays() throws Exception {
        showBanner();
        // A single child shows that exactly one banner view was attached.
        assertEquals(1, container().getChildCount());
        // Each step changes one condition: a tab other than times hides the banner, page audio on
        // the times tab hides it, and an adhan hides it until it finishes.
        context("quran", false);
        assertEquals(View.GONE, container().getVisibility());
        context("times", true);
        assertEquals(View.GONE, container().getVisibility());
        context("times", false);
        assertEquals(View.VISIBLE, container().getVisibility());
        MainActivity.notifyAdhan();
        idle();
        assertEquals(View.GONE, container().getVisibility());
        MainActivity.notifyAdhanFinished();
        idle();
        assertEquals(View.VISIBLE, container().getVisibility());
    }

    @Test
    public void privacyOptionsOpenAndTheBannerIsRebuilt() throws Exception {
        showBanner();
        assertEquals("{\"enabled\":true,\"privacyRequired\":true}", bridge.adPrivacyStatus());
        // Kept so the test can show that the privacy flow replaced the view rather than reusing
        // it.
        View before = container().getChildAt(0);
        bridge.showAdPrivacyOptions();
        idle();
        await(() -> container().getVisibility() == View.VISIBLE);
        // A different first child together with a child count of one shows that the old banner was
        // removed and not merely covered.
        assertNotSame(before, container().getChildAt(0));
        assertEquals(1, container().getChildCount());
    }

    /** The host's ad SDK fails to start. */
    @Implements(MobileAds.class)
    public static class FailingMobileAds {
        /**
         * Replaces MobileAds.initialize so that starting the SDK throws synchronously.
         */
        @Implementation
        protected static void initialize(Context context, OnInitializationCompleteListener listener) {
            throw new IllegalStateException("ads unavailable");
        }
    }

    /**
     * The instrumentedPackages setting lets Robolectric apply the shadow to the SDK's classes.
     */
    @Test
    @Config(shadows = FailingMobileAds.class, instrumentedPackages = "com.google.android.gms.ads")
    public void sdkFailureDisablesAdsForGood() throws Exception {
        activity = launch();
        bridge = bridge(activity);
        context("times", false);
        // The failure is reported asynchronously, so the test waits until the status reports that
        // ads are off.
        await(() -> bridge.adPrivacyStatus().contains("\"enabled\":false"));
        assertEquals("disabled", new JSONObject(activity.ads.diagnostics()).getString("stage"));
        // Leaving the times tab and returning must not start ads again.
        context("quran", false);
        context("times", false);
        assertEquals(View.GONE, container().getVisibility());
        assertEquals("{\"enabled\":false,\"privacyRequired\":false}", bridge.adPrivacyStatus());
    }

    @Test
    public void initializationReportsOneOutcomeAndNoneAfterCancel() {
        List<String> outcomes = new ArrayList<>();
        ArrayDeque<Runnable> main = new ArrayDeque<>();
        AdInitialization twice = new AdInitialization();
        // The first runnable executor runs work inline, the second queues it on main, and the SDK
        // starter calls its completion twice, so a duplicate completion must not report a second
        // success.
        twice.start(Runnable::run, main::add, done -> { done.run(); done.run(); }, () -> outcomes.add("configured"),
                () -> outcomes.add("success"), error -> outcomes.add("failure"));
        // A second start on the same instance contributes nothing, because "again" never appears
        // in the outcomes.
        twice.start(Runnable::run, main::add, done -> done.run(), () -> {}, () -> outcomes.add("again"), error -> {});
        while (!main.isEmpty()) main.poll().run();
        assertEquals(List.of("configured", "success"), outcomes);

        AdInitialization late = new AdInitialization();
        late.start(Runnable::run, main::add, Runnable::run, () -> {}, () -> outcomes.add("late"), error -> outcomes.add("late failure"));
        // Cancelling before the queued outcome runs suppresses it, so the list stays at two
        // entries.
        late.cancel();
        while (!main.isEmpty()) main.poll().run();
        assertEquals(2, outcomes.size());

        AdInitialization failing = new AdInitialization();
        // Here the main executor runs inline and the SDK starter throws, so the failure callback
        // receives the exception's message at once and nothing is queued.
        failing.start(Runnable::run, Runnable::run, done -> { throw new IllegalStateException("no sdk"); }, () -> {},
                () -> outcomes.add("success"), error -> outcomes.add(error.getMessage()));
        assertEquals(List.of("configured", "success", "no sdk"), outcomes);
        assertTrue(main.isEmpty());
    }
}
