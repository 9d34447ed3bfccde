/*
 * Tests QuranService playback as the page drives it through the bridge: start, pause, resume and
 * seeks kept within a row's start and end, moving through rows and surahs, media session and
 * notification controls, a stop that arrives before the service starts, options changed mid-play,
 * refused requests and a watchdog for stalled playback. start registers surahs 1 to 4 with the
 * shadow player as one-minute files before launching, since the shadow player only prepares data
 * sources it knows. play sends quranPlay, then has Robolectric create and start the service the
 * bridge asked for, and idles so that queued work runs; advance moves the main looper's clock so
 * playback and timers progress.
 */
package com.elsalix.prayer;

import static com.elsalix.prayer.Start.bridge;
import static com.elsalix.prayer.Start.idle;
import static com.elsalix.prayer.Start.launch;
import static com.elsalix.prayer.Start.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QuranTest {
    MainActivity.Bridge bridge;

    static String url(int surah) {
        // Pads the surah to three digits, so surah 1 becomes 001.mp3.
        return String.format("https://server8.mp3quran.net/afs/%03d.mp3", surah);
    }

    /** The host's part: each surah's file is known to the player, a minute long. */
    @Before
    public void start() {
        for (int surah = 1; surah <= 4; surah++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(surah)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        bridge = bridge(launch());
    }

    static JSONObject row(int surah) throws Exception {
        return new JSONObject().put("surah", surah).put("url", url(surah));
    }

    /** Starts a session as the page does and builds the service that it asked for. */
    ServiceController<QuranService> play(String reciter, boolean repeat, boolean autoNext, JSONObject... rows) throws Exception {
        JSONObject request = new JSONObject().put("session", "s-1").put("reciter", reciter)
                .put("repeat", repeat).put("autoNext", autoNext).put("queue", new JSONArray(java.util.List.of(rows)));
        // The bridge accepts the request; a bad reciter or source only appears later as an error
        // state.
        assertEquals("ok", bridge.quranPlay(request.toString()));
        ServiceController<QuranService> quran = started(QuranService.class);
        idle();
        return quran;
    }

    JSONObject state() throws Exception {
        return new JSONObject(bridge.quranState());
    }

    static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playsPausesResumesSeeksWithinTheRowAndStops() throws Exception {
        // The single row plays surah 1 between 2 and 10.
        ServiceController<QuranService> quran = play("afasy", false, false, row(1).put("start", 2).put("end", 10));
        assertEquals("playing", state().getString("status"));
        assertEquals(0, state().getInt("index"));
        // quranQueue returns the rows as they were given.
        assertEquals("[" + row(1).put("start", 2).put("end", 10) + "]", bridge.quranQueue());
        bridge.quranPause("s-1");
        idle();
        assertEquals("paused", state().getString("status"));
        bridge.quranResume("s-1");
        idle();
        assertEquals("playing", state().getString("status"));
        // A seek far past the row's end lands on its end, 10, and a seek to 0 lands on its start,
        // 2.
        bridge.quranSeek("s-1", 50_000);
        idle();
        assertEquals(10.0, state().getDouble("position"), 0.001);
        bridge.quranSeek("s-1", 0);
        idle();
        assertEquals(2.0, state().getDouble("position"), 0.001);
        // A stop carrying another session id is ignored.
        bridge.quranStop("x-9");
        idle();
        assertEquals("playing", state().getString("status"));
        bridge.quranStop("s-1");
        idle();
        assertEquals("stopped", state().getString("status"));
        // A matching stop makes the service stop itself.
        assertTrue(shadowOf(quran.get()).isStoppedBySelf());
    }

    @Test
    public void rowsEndIntoTheNextRowThenTheNextSurahThenTheSessionEnds() throws Exception {
        // Row 0 is surah 2 up to 5, row 1 is surah 2 from 5, and row 2 is surah 3. After 6 seconds
        // row 0 has passed its end, after 60 more the file ends and surah 3 starts, and after 61
        // more the queue is done.
        play("afasy", false, true, row(2).put("end", 5), row(2).put("start", 5), row(3));
        advance(6);
        assertEquals(1, state().getInt("index"));
        advance(60);
        assertEquals(2, state().getInt("index"));
        assertEquals("playing", state().getString("status"));
        advance(61);
        assertEquals("ended", state().getString("status"));
    }

    @Test
    public void mediaSessionSkipsBySurahAndNotificationPauses() throws Exception {
        // Rows 0 and 1 both belong to surah 1, so skipping next from row 0 lands on row 2, the
        // first row of surah 2.
        ServiceController<QuranService> quran = play("afasy", false, false, row(1).put("end", 5), row(1).put("start", 5), row(2), row(3));
        // The system hands transport commands to the session's callback, as here.
        MediaSession.Callback controls = ReflectionHelpers.getField(
                ReflectionHelpers.getField(quran.get().mediaSession, "mCallback"), "mCallback");
        controls.onSkipToNext();
        idle();
        assertEquals(2, state().getInt("index"));
        controls.onSkipToNext();
        idle();
        assertEquals(3, state().getInt("index"));
        controls.onSkipToPrevious();
        idle();
        assertEquals(2, state().getInt("index"));
        // After 4 seconds of playback, previous stays on the current row (index 2); pressed again
        // at once it moves to row 0, the first row of surah 1.
        advance(4);
        controls.onSkipToPrevious();
        idle();
        assertEquals(2, state().getInt("index"));
        controls.onSkipToPrevious();
        idle();
        assertEquals(0, state().getInt("index"));
        NotificationManager notifications = quran.get().getSystemService(NotificationManager.class);
        // Takes the saved intent of the first action on notification 72 and delivers it as a start
        // command, which pauses playback.
        Intent pause = shadowOf(shadowOf(notifications).getNotification(72).actions[0].actionIntent).getSavedIntent();
        quran.withIntent(pause).startCommand(0, 2);
        assertEquals("paused", state().getString("status"));
    }

    @Test
    public void aStopBeforeTheServiceTakesItsStartStillEntersTheForegroundThenStops() throws Exception {
        assertEquals("ok", bridge.quranPlay(new JSONObject().put("session", "s-1").put("reciter", "afasy")
                .put("queue", new JSONArray().put(row(1))).toString()));
        // The stop is sent before Robolectric builds the service.
        bridge.quranStop("s-1");
        ServiceController<QuranService> quran = started(QuranService.class);
        idle();
        // The service still posts its foreground notification, id 72, before stopping itself.
        assertEquals(72, shadowOf(quran.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(quran.get()).isStoppedBySelf());
    }

    @Test
    public void optionsTurnRepeatOnMidPlay() throws Exception {
        play("afasy", false, false, row(4));
        // Repeat is turned on 10 seconds into the one-minute surah 4; 55 more seconds pass its end
        // at 65, yet it is still playing from index 0.
        advance(10);
        bridge.quranOptions("s-1", true, false);
        idle();
        assertTrue(state().getBoolean("repeat"));
        advance(55);
        assertEquals("playing", state().getString("status"));
        assertEquals(0, state().getInt("index"));
    }

    @Test
    public void refusesBadSessionsReciterOrSources() throws Exception {
        // A session id containing a space and "!" is refused by the bridge itself.
        assertEquals("error", bridge.quranPlay(new JSONObject().put("session", "bad id!").put("reciter", "afasy").toString()));
        // An unknown reciter, a source on another host and a plain http source are accepted by the
        // bridge but end in the error state.
        play("someone", false, false, row(1));
        assertEquals("error", state().getString("status"));
        play("afasy", false, false, new JSONObject().put("surah", 1).put("url", "https://example.com/afs/001.mp3"));
        assertEquals("error", state().getString("status"));
        play("afasy", false, false, new JSONObject().put("surah", 1).put("url", "http://server8.mp3quran.net/afs/001.mp3"));
        assertEquals("error", state().getString("status"));
    }

    @Test
    public void watchdogEndsAStalledPlayerInError() throws Exception {
        ShadowMediaPlayer.MediaInfo stalling = new ShadowMediaPlayer.MediaInfo(60_000, 0);
        // Playback stalls 1 second in for 120 seconds, longer than the watchdog allows.
        stalling.scheduleBufferUnderrunAtOffset(1_000, 120_000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(1)), stalling);
        play("afasy", false, false, row(1));
        advance(30);
        assertEquals("loading", state().getString("status"));
        advance(20);
        // The player is still loading 30 seconds in, and by 50 seconds the watchdog has ended the
        // session in error.
        assertEquals("error", state().getString("status"));
    }
}
