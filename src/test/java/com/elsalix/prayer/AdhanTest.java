/*
 * Robolectric tests for adhan playback, the Fajr announcement preview and alarm delivery. Before
 * each test, every bundled recording is registered with the shadow extractor as 1024 bytes filled
 * with its own index. A pass-through decoder hands those bytes on as PCM, so the first byte an
 * AudioTrack receives identifies the recording, and the audio data listener logs it with its usage
 * in played. The gate latch lets a test hold decoding once a track exists, so it can act
 * mid-playback. openGate releases the latch after every test so no worker stays blocked.
 */
package com.elsalix.prayer;

import static com.elsalix.prayer.Start.await;
import static com.elsalix.prayer.Start.bridge;
import static com.elsalix.prayer.Start.idle;
import static com.elsalix.prayer.Start.launch;
import static com.elsalix.prayer.Start.schedule;
import static com.elsalix.prayer.Start.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    /**
     * A recording's position here is the byte value its samples carry, and played uses that byte
     * to look the name back up.
     */
    static final String[] RECORDINGS = {"reminders/fajr-user-approved-1.0.103.mp3", "nufais-clean-v3.mp3",
        "makkah-clean-v3.mp3", "aqsa-clean-v3.mp3", "qatami-original-v4.ogg", "wasilah.mp3"};
    final Application context = RuntimeEnvironment.getApplication();
    final AudioManager audio = context.getSystemService(AudioManager.class);
    /** Each recording that reached an AudioTrack, as "file usage". */
    final List<String> played = new CopyOnWriteArrayList<>();
    final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    /** While closed, the decoder holds once a recording has started playing. */
    final CountDownLatch gate = new CountDownLatch(1);

    /**
     * The host's part: the device decodes each bundled recording. Every recording's samples carry
     * its index, and the decoder passes them through as PCM.
     */
    @Before
    public void registerDecoders() throws Exception {
        // Resets static playback state that outlives each test.
        MainActivity.playbackCode = "inactive";
        // Keys asset descriptors by their offset, so the descriptor the player opens maps to the
        // same data source that register used.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < RECORDINGS.length; i++) register(i);
        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> {
            try {
                // The first buffer passes freely so that a track gets created. Only later buffers
                // wait on the gate.
                if (!tracks.isEmpty()) gate.await();
            } catch (InterruptedException ignored) {}
            out.put(in);
        };
        for (String mime : new String[] {"audio/mpeg", "audio/vorbis"})
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(512, 512, passThrough));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // The listener fires on every write, so only the first write per track is logged.
            if (tracks.contains(track)) return;
            tracks.add(track);
            // Alarm usage is logged as "alarm", and any other usage as "media".
            played.add(RECORDINGS[data[0]] + " " + (track.getAudioAttributes().getUsage() == AudioAttributes.USAGE_ALARM ? "alarm" : "media"));
        });
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Lets the schedule set exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    void register(int index) throws Exception {
        try (AssetFileDescriptor file = context.getAssets().openFd("www/audio/" + RECORDINGS[index])) {
            byte[] samples = new byte[1024];
            Arrays.fill(samples, (byte) index);
            // Each recording is declared as 22050 Hz mono.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file), MediaFormat.createAudioFormat(
                RECORDINGS[index].endsWith(".ogg") ? "audio/vorbis" : "audio/mpeg", 22050, 1), samples);
        }
    }

    @After
    public void openGate() {
        // Releasing the latch after each test lets a worker held by the decoder finish.
        gate.countDown();
    }

    ServiceController<AdhanService> preview(String kind, String voice) {
        bridge(launch()).previewAdhan(kind, voice, 0.5);
        idle();
        return started(AdhanService.class);
    }

    @Test
    public void scheduledFajrPlaysPreludeAdhanAndDuaAtAlarmVolumeThenRestoresIt() throws Exception {
        MainActivity activity = launch();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        // Half a second ahead keeps the alarm inside the delivery window.
        long fajr = System.currentTimeMillis() + 500;
        assertEquals("ok", bridge(activity).sync(schedule(fajr).put("voice", "makkah").toString()));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new PrayerReceiver().onReceive(context, alarm);
        started(AdhanService.class);
        await(() -> !tracks.isEmpty());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Playback raises the alarm stream to 60% of its maximum, rounded up. A maximum of 7 gives
        // 5.
        assertEquals((int) Math.ceil(max * 0.6), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        gate.countDown();
        await(() -> "finished".equals(MainActivity.playbackCode));
        // The expected order is the first recording, then the chosen voice (index 2), then index
        // 5, all with alarm usage.
        assertEquals(List.of(RECORDINGS[0] + " alarm", RECORDINGS[2] + " alarm", RECORDINGS[5] + " alarm"), played);
        // The alarm volume returns to the 0 that the test set before playback.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals("finished", new JSONObject(bridge(activity).status()).getString("deliveryStatus"));
    }

    @Test
    public void previewPlaysTheChosenVoiceWithMediaUsageAndNoDua() throws Exception {
        gate.countDown();
        preview("adhan", "qatami");
        await(() -> "finished".equals(MainActivity.playbackCode));
        assertEquals(List.of(RECORDINGS[4] + " media"), played);
    }

    @Test
    public void notificationStopEndsItStopped() throws Exception {
        ServiceController<AdhanService> adhan = preview("adhan", "aqsa");
        await(() -> !tracks.isEmpty());
        Notification notice = shadowOf(adhan.get()).getLastForegroundNotification();
        // The notice's first action is replayed as a new start command.
        Intent stop = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        adhan.withIntent(stop).startCommand(0, 2);
        assertEquals("stopped", MainActivity.playbackCode);
        gate.countDown();
        // The pause lets the released worker finish, and idle runs anything it posted. The status
        // must still read "stopped".
        Thread.sleep(50);
        idle();
        assertEquals("stopped", MainActivity.playbackCode);
    }

    @Test
    public void refusedAudioFocusEndsItBlocked() {
        // The next focus request fails, so nothing should play.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        preview("dua", "nufais");
        assertEquals("blocked", MainActivity.playbackCode);
        assertTrue(played.isEmpty());
    }

    @Test
    public void transientFocusLossPausesAndGainResumes() throws Exception {
        preview("adhan", "nufais");
        await(() -> !tracks.isEmpty());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss pauses the same track that a later gain resumes.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, tracks.get(0).getPlayState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
        gate.countDown();
        await(() -> "finished".equals(MainActivity.playbackCode));
    }

    @Test
    public void missingRecordingEndsItError() throws Exception {
        // Clearing the registered tracks leaves the extractor without data, so decoding fails.
        ShadowMediaExtractor.reset();
        preview("adhan", "makkah");
        await(() -> "error".equals(MainActivity.playbackCode));
        assertTrue(played.isEmpty());
    }

    @Test
    public void receiverDropsObsoleteLateAndRepeatedAlarms() throws Exception {
        MainActivity activity = launch();
        long now = System.currentTimeMillis();
        bridge(activity).sync(schedule(now + 1_000).toString());
        Intent fajr = new Intent(context, PrayerReceiver.class).putExtra("prayer", "fajr");
        // The delivered time differs from the scheduled one, so the alarm is obsolete.
        new PrayerReceiver().onReceive(context, new Intent(fajr).putExtra("time", now + 2_000));
        assertEquals("obsolete_alarm", new JSONObject(bridge(activity).status()).getString("deliveryStatus"));
        // 300_001 ms is one millisecond beyond five minutes late.
        bridge(activity).sync(schedule(now - 300_001).toString());
        new PrayerReceiver().onReceive(context, new Intent(fajr).putExtra("time", now - 300_001));
        assertEquals("delivery_outside_window", new JSONObject(bridge(activity).status()).getString("deliveryStatus"));
        assertNull(shadowOf(context).getNextStartedService());
        bridge(activity).sync(schedule(now).toString());
        new PrayerReceiver().onReceive(context, new Intent(fajr).putExtra("time", now));
        // The same delivery twice starts only one service.
        new PrayerReceiver().onReceive(context, new Intent(fajr).putExtra("time", now));
        assertEquals(1, shadowOf(context).getAllStartedServices().size());
    }

    @Test
    public void deliveryWindowIsOneSecondEarlyToFiveMinutesLate() {
        List<Boolean> results = new ArrayList<>();
        // Around a scheduled 1_000_000: 998_999 is 1001 ms early and refused, 999_000 is exactly
        // one second early, 1_300_000 is exactly five minutes late, and 1_300_001 is refused.
        for (long now : new long[] {998_999, 999_000, 1_300_000, 1_300_001})
            results.add(AlarmDeliveryPolicy.mayPlay(true, true, 1_000_000, now));
        assertEquals(List.of(false, true, true, false), results);
        // A zero scheduled time never plays, and neither does a false first argument.
        assertFalse(AlarmDeliveryPolicy.mayPlay(true, true, 0, 0));
        assertFalse(AlarmDeliveryPolicy.mayPlay(false, true, 1_000_000, 1_000_000));
    }

    String announcement(MainActivity activity) throws Exception {
        return new JSONObject(bridge(activity).status()).getString("announcementStatus");
    }

    ServiceController<FajrPreviewService> previewAnnouncement(MainActivity activity) {
        bridge(activity).previewAnnouncement("fajr", "fajr");
        idle();
        return started(FajrPreviewService.class);
    }

    @Test
    public void fajrAnnouncementPreviewPlaysToItsEnd() throws Exception {
        gate.countDown();
        MainActivity activity = launch();
        ServiceController<FajrPreviewService> preview = previewAnnouncement(activity);
        // A speech that completes stops the service itself.
        await(() -> shadowOf(preview.get()).isStoppedBySelf());
        assertEquals("finished", announcement(activity));
        assertEquals(List.of(RECORDINGS[0] + " media"), played);
    }

    @Test
    public void stopAnnouncementWhilePlayingRecordsCancelled() throws Exception {
        MainActivity activity = launch();
        ServiceController<FajrPreviewService> preview = previewAnnouncement(activity);
        await(() -> !tracks.isEmpty());
        assertEquals("playing", announcement(activity));
        bridge(activity).stopAnnouncement();
        idle();
        // Destroying the service while speech is unfinished makes onDestroy record "cancelled",
        // and the service was not stopped by itself.
        preview.destroy();
        gate.countDown();
        Thread.sleep(50);
        idle();
        assertEquals("cancelled", announcement(activity));
        assertFalse(shadowOf(preview.get()).isStoppedBySelf());
    }

    @Test
    public void adhanPreviewOverAPlayingAnnouncementRecordsCancelled() throws Exception {
        MainActivity activity = launch();
        ServiceController<FajrPreviewService> preview = previewAnnouncement(activity);
        await(() -> !tracks.isEmpty());
        bridge(activity).previewAdhan("adhan", "nufais", 0.5);
        idle();
        started(AdhanService.class);
        // The announcement is still speaking when its service is destroyed, so it is recorded as
        // cancelled.
        preview.destroy();
        assertEquals("cancelled", announcement(activity));
    }

    @Test
    public void silentSavedVolumeMutesTheAnnouncement() throws Exception {
        MainActivity activity = launch();
        // A saved volume of 0 should give "muted" and reach no AudioTrack.
        bridge(activity).sync(schedule(System.currentTimeMillis() + 60_000).put("volume", 0).toString());
        previewAnnouncement(activity);
        assertEquals("muted", announcement(activity));
        assertTrue(played.isEmpty());
    }
}
