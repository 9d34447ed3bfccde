/*
 * Plays a queue of Quran recitation audio as a foreground Android service. A static start() checks
 * a JSON request and stages it, and onStartCommand then takes it, checks every queue row and
 * source URL, requests audio focus and prepares one MediaPlayer per queue item. Commands from
 * static command() calls, notification intents and the media session reach the single active
 * instance on the main-thread handler. The generation and focusEpoch counters make callbacks from
 * released players and abandoned focus requests do nothing. State changes go through publish(),
 * which stores a JSON snapshot in lastState, forwards it to MainActivity and refreshes the media
 * session and notification.
 */
package com.elsalix.prayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuranService extends Service {
    /**
     * Static commands are posted to this main-looper handler, so they run on the same thread as
     * player callbacks, focus changes and progress ticks.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy; posted work compares it with the captured instance
     * because a newer service can replace it.
     */
    static volatile QuranService active;
    /**
     * lastState holds the last published snapshot and can be read without a running service;
     * requestedSession keeps the most recently staged session even after the request is taken.
     */
    static volatile String lastState = "{}", requestedSession = "";
    /**
     * Hands a request from start() to onStartCommand, since the intent carries only the session
     * id; it is guarded by the class lock in stage, take and cancel.
     */
    static JSONObject pending;
    volatile JSONArray rows;
    MediaPlayer player;
    MediaSession mediaSession;
    AudioManager manager;
    AudioFocusRequest focus;
    PowerManager.WakeLock wake;
    String session = "", reciter = "", reciterName = "", status = "stopped";
    QuranPlaylist playlist;
    int position, duration, startId;
    /**
     * generation is incremented on each releasePlayer and captured by lambdas, which do nothing
     * once it has moved on; focusEpoch does the same for focus listeners; wakeRenewAt is the
     * elapsed-realtime before which holdWake skips re-acquiring.
     */
    long generation, focusEpoch, wakeRenewAt;
    /**
     * terminal is set by finish and onDestroy, and it blocks later commands and notification
     * refreshes.
     */
    boolean wantPlay, resumeOnGain, terminal, ready;
    Runnable progressTick, prepareTimeout;
    final PlaybackWatchdog watchdog = new PlaybackWatchdog(45_000);
    static synchronized void stage(JSONObject m) { pending = m; requestedSession = m.optString("session"); }
    /**
     * Returns the staged request only when its session matches and clears it, so a request is
     * consumed once and a START for an older session finds nothing.
     */
    static synchronized JSONObject take(String s) {
        if (pending == null || !s.equals(pending.optString("session"))) return null;
        JSONObject m = pending; pending = null; return m;
    }
    /**
     * Rejects payloads over 3,000,000 characters and session ids outside 1 to 80 letters, digits
     * or hyphens; any parse or check failure returns "error" and nothing is staged.
     */
    static String start(Context c, String json) {
        try {
            if (json.length() > 3_000_000) throw new IllegalArgumentException();
            JSONObject m = new JSONObject(json);
            String s = m.getString("session");
            if (!s.matches("[a-zA-Z0-9-]{1,80}")) throw new IllegalArgumentException();
            stage(m);
            c.startForegroundService(new Intent(c, QuranService.class).setAction("START").putExtra("session", s));
            return "ok";
        } catch (Exception e) { return "error"; }
    }
    static synchronized void cancel(String session) { if (pending != null && session.equals(pending.optString("session"))) pending = null; }
    /**
     * Adds requestedSession to the stored snapshot, and returns lastState unchanged if it cannot
     * be parsed.
     */
    static String state() { try { return new JSONObject(lastState).put("requestedSession", requestedSession).toString(); } catch (Exception e) { return lastState; } }
    static String queue() { QuranService s = active; JSONArray q = s == null ? null : s.rows; return q == null ? "[]" : q.toString(); }
    /**
     * STOP clears a staged request even with no running service, so a START still in flight finds
     * nothing to take. Other actions run later on the handler and are dropped if the instance was
     * replaced, has finished, or serves another session.
     */
    static void command(String session, String action, long position, boolean repeat, boolean auto) {
        if ("STOP".equals(action)) cancel(session);
        QuranService s = active;
        if (s == null) return;
        s.handler.post(() -> {
            if (active != s || s.terminal || !session.equals(s.session)) return;
            switch (action) {
                case "PLAY": s.resume(); break;
                case "PAUSE": s.pause(true); break;
                case "SEEK": s.seek(position); break;
                case "OPTIONS": s.playlist.repeat = repeat; s.playlist.autoNext = auto; s.publish(); break;
                case "STOP": s.finish("stopped"); break;
            }
        });
    }
    @Override public void onCreate() {
        super.onCreate(); active = this;
        manager = getSystemService(AudioManager.class);
        // The lock is not reference-counted, so one release frees it however many times holdWake
        // renewed it.
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elsalix:quran");
        wake.setReferenceCounted(false);
        mediaSession = new MediaSession(this, "Elsalix Quran");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); } @Override public void onPause() { pause(true); }
            @Override public void onStop() { finish("stopped"); } @Override public void onSeekTo(long p) { seek(p); }
            // Skipping past the last group ends playback with "ended"; skipping back passes
            // whether more than 3000 ms have played.
            @Override public void onSkipToNext() { if (playlist == null || !playlist.nextGroup()) finish("ended"); else prepare(); }
            @Override public void onSkipToPrevious() { if (playlist != null) { playlist.previousGroup(position > 3_000); prepare(); } }
        });
        mediaSession.setActive(true);
    }
    @Override public int onStartCommand(Intent i, int flags, int id) {
        // A null intent stops the service, and non-START intents from notification actions act
        // only when their session matches the current one.
        startId = id; if (i == null) { finish("stopped"); return START_NOT_STICKY; }
        if (!"START".equals(i.getAction())) {
            String action = i.getAction(), actionSession = i.getStringExtra("session");
            if (session.equals(actionSession)) switch (action) {
                case "PLAY": resume(); break; case "PAUSE": pause(true); break; case "STOP": finish("stopped"); break;
            }
            return START_NOT_STICKY;
        }
        JSONObject m = take(i.getStringExtra("session"));
        // A START with nothing staged stops the service only if no queue is loaded, after entering
        // the foreground that startForegroundService requires. A duplicate START therefore leaves
        // the current playback running.
        if (m == null) { if (rows == null) { startForeground(72, notice()); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(id); } return START_NOT_STICKY; }
        // A new request tears down the previous player and focus first, bumping generation and
        // focusEpoch so callbacks from the old session are ignored.
        releasePlayer(); abandonFocus(); rows = null; playlist = null; terminal = false;
        session = m.optString("session"); reciter = m.optString("reciter");
        reciterName = m.optString("label", "القرآن الكريم"); status = "loading";
        try {
            // Entering the foreground before any check means a rejected request still meets the
            // startForegroundService requirement before finish stops the service.
            startForeground(72, notice());
            if (!reciter.matches("shatri|yasser|qatami|sudais|afasy")) throw new IllegalArgumentException();
            // Each row needs an accepted url and an integer surah. Start must be finite and at
            // least 0, and end defaults to infinity and must exceed start, so start 10 with end 10
            // is rejected and the session finishes with "error".
            rows = m.getJSONArray("queue"); int[] ids = new int[rows.length()];
            for (int n = 0; n < rows.length(); n++) {
                JSONObject r = rows.getJSONObject(n); validate(r.getString("url"));
                ids[n] = r.getInt("surah"); double start = r.optDouble("start", 0), end = r.optDouble("end", Double.POSITIVE_INFINITY);
                if (!Double.isFinite(start) || start < 0 || Double.isNaN(end) || end <= start) throw new IllegalArgumentException();
            }
            playlist = new QuranPlaylist(ids, m.optBoolean("repeat"), m.optBoolean("autoNext"));
            wantPlay = true; resumeOnGain = false;
            AudioAttributes a = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            // The listener keeps the epoch it was built with and ignores changes once abandonFocus
            // has incremented focusEpoch.
            long epoch = focusEpoch;
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(a).setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(change -> { if (epoch == focusEpoch) focusChanged(change); }, handler).build();
            if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) finish("error"); else prepare();
        } catch (Exception e) { finish("error"); }
        return START_NOT_STICKY;
    }
    /**
     * Accepts only https URLs of up to 2048 characters without user info whose host and path match
     * one of the fixed patterns; anything else throws, which onStartCommand turns into
     * finish("error").
     */
    static void validate(String value) {
        Uri u = Uri.parse(value); String host = u.getHost(), path = u.getPath();
        if (value.length() > 2048 || !"https".equals(u.getScheme()) || host == null || path == null || u.getUserInfo() != null ||
            (!( "everyayah.com".equals(host) && path.startsWith("/data/")) && !host.matches("server[0-9]+\\.mp3quran\\.net")
            && !("archive.org".equals(host) && (path.startsWith("/download/a0s0261002ddddddddddd/")
                || path.matches("/download/Yasser_Aldosari_MP3_Quran/[0-9]{3}\\.mp3")))
            && !("audio-cdn.tarteel.ai".equals(host) && path.matches("/quran/surah/abuBakrAlShatri/murattal/mp3/[0-9]{3}\\.mp3"))
            && !("appassets.androidplatform.net".equals(host) && path.matches("/quran-offline/(shatri|yasser|qatami|afasy)/[0-9]{3}\\.mp3"))))
            throw new IllegalArgumentException("source");
    }
    void prepare() {
        releasePlayer(); ready = false; duration = position = 0; status = "loading";
        // releasePlayer has just bumped generation, and the listeners and timeout below compare
        // against this captured value.
        if (wantPlay) holdWake(); publish(); long e = generation;
        try {
            JSONObject r = rows.getJSONObject(playlist.index); Uri u = Uri.parse(r.getString("url"));
            MediaPlayer p = new MediaPlayer(); player = p;
            p.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            p.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // A saved download replaces the URL only for whole-surah rows, meaning not for reciter
            // sudais and not for rows marked continuous, verse or intro; an invalid saved file
            // falls back to the URL.
            File local = "sudais".equals(reciter) || r.optBoolean("continuous") || r.optJSONObject("verse") != null || r.optBoolean("intro") ? null
                : QuranDownloads.savedFile(this, reciter, r.getInt("surah"));
            if (local != null && !QuranAudioFiles.valid(local)) local = null;
            if (local != null) p.setDataSource(local.getAbsolutePath());
            else if (!"appassets.androidplatform.net".equals(u.getHost())) p.setDataSource(this, u);
            else {
                // App-asset URLs map to a saved file: segment 2 is the reciter and the first three
                // characters of segment 3 are the surah, so /quran-offline/afasy/002.mp3 gives
                // afasy and 2.
                String[] parts = u.getPath().split("/");
                File bundled = QuranDownloads.savedFile(this, parts[2], Integer.parseInt(parts[3].substring(0, 3)));
                if (!QuranAudioFiles.valid(bundled)) throw new IllegalArgumentException("cache");
                p.setDataSource(bundled.getAbsolutePath());
            }
            p.setOnPreparedListener(mp -> { if (player != mp || e != generation) return; try {
                // Start seconds become milliseconds, so a row start of 12.5 seeks to 12500.
                ready = true; duration = mp.getDuration(); long start = (long) (r.optDouble("start", 0) * 1000);
                if (start > 0) mp.seekTo(start, MediaPlayer.SEEK_CLOSEST);
                if (wantPlay) { mp.start(); status = "playing"; } else { status = "paused"; releaseWake(); }
                publish(); tick();
            } catch (RuntimeException x) { finish("error"); } });
            p.setOnCompletionListener(mp -> { if (player == mp && e == generation) advance(); });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            p.setOnErrorListener((mp, a, b) -> { if (player == mp && e == generation) finish("error"); return true; });
            // Buffering events change status only once prepared, and the listener always returns
            // false.
            p.setOnInfoListener((mp, what, arg) -> { if (player == mp && ready && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) status = "loading";
                else if (player == mp && ready && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) status = wantPlay ? "playing" : "paused";
                else return false; publish(); return false; });
            p.prepareAsync();
            // If preparation has not completed within 45,000 ms the session ends with "error";
            // releasePlayer removes this callback.
            prepareTimeout = () -> { if (player == p && !ready && generation == e) finish("error"); };
            handler.postDelayed(prepareTimeout, 45_000);
        } catch (Exception ex) { finish("error"); }
    }
    void tick() {
        // Keeps one pending tick at a time; it runs every 250 ms and reschedules itself only while
        // playback is wanted, and resume restarts the loop.
        if (progressTick != null) handler.removeCallbacks(progressTick);
        long e = generation; progressTick = () -> { if (e != generation || player == null || !ready) return; try {
            position = player.getCurrentPosition();
            if (watchdog.stalled(position, SystemClock.elapsedRealtime(), wantPlay)) { finish("error"); return; }
            if (wantPlay) holdWake();
            double end = rows.getJSONObject(playlist.index).optDouble("end", Double.POSITIVE_INFINITY);
            // Advances within 30 ms of the row end, so an end of 95.2 s triggers at 95170 ms; rows
            // without an end never trigger here and advance through the completion listener.
            if (wantPlay && position >= end * 1000 - 30) advance(); else { lastState = snapshot().toString(); if (wantPlay) tick(); }
        } catch (Exception ex) { finish("error"); } }; handler.postDelayed(progressTick, 250);
    }
    void advance() { if (playlist.advance()) prepare(); else finish("ended"); }
    void pause(boolean permanent) {
        // Only a permanent pause clears resumeOnGain; focusChanged passes false for transient
        // losses and sets it again itself.
        if (permanent) resumeOnGain = false; wantPlay = false;
        try { if (ready && player != null && player.isPlaying()) { player.pause(); position = player.getCurrentPosition(); } }
        catch (IllegalStateException ignored) {}
        status = "paused"; releaseWake(); publish();
    }
    void resume() {
        if (player == null || playlist == null) return;
        // Focus is requested again on every resume, and a denial becomes a permanent pause.
        if (focus != null && manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { pause(true); return; }
        resumeOnGain = false; wantPlay = true; watchdog.reset(); holdWake();
        // When not yet prepared, status stays loading and onPrepared starts playback because
        // wantPlay is now true.
        if (ready) try { player.start(); status = "playing"; tick(); } catch (IllegalStateException e) { finish("error"); return; }
        else status = "loading"; publish();
    }
    void seek(long value) {
        if (!ready || player == null) return; try {
            JSONObject r = rows.getJSONObject(playlist.index);
            // Clamps to the range from start to the smaller of duration and end, with end
            // defaulting to duration; with start 10 s, end 60 s and duration 120000, a value of
            // 70000 gives 60000 and 5000 gives 10000.
            long start = (long) (r.optDouble("start", 0) * 1000), end = (long) (r.optDouble("end", duration / 1000d) * 1000);
            position = (int) Math.max(start, Math.min(Math.min(duration, end), value));
            player.seekTo(position, MediaPlayer.SEEK_CLOSEST); publish();
        } catch (Exception e) { finish("error"); }
    }
    void focusChanged(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) { if (resumeOnGain) resume(); }
        else if (change == AudioManager.AUDIOFOCUS_LOSS) pause(true);
        else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Records whether playback was wanted or already awaiting focus before pause(false),
            // then restores resumeOnGain so a later GAIN resumes it.
            boolean resume = wantPlay || resumeOnGain; pause(false); resumeOnGain = resume;
        }
    }
    JSONObject snapshot() { JSONObject o = new JSONObject(); try {
        // paused is true whenever playback is not wanted or not prepared, and active is false
        // after termination or with no queue.
        o.put("session", session).put("reciter", reciter).put("index", playlist == null ? 0 : playlist.index)
            .put("position", position / 1000.0).put("duration", duration / 1000.0).put("status", status)
            .put("paused", !wantPlay || !ready).put("active", !terminal && rows != null)
            .put("repeat", playlist != null && playlist.repeat).put("autoNext", playlist != null && playlist.autoNext);
    } catch (JSONException ignored) {} return o; }
    void publish() { lastState = snapshot().toString(); MainActivity.notifyQuran(lastState);
        if (mediaSession != null) {
            // The statuses ended, error and stopped all map to STATE_STOPPED.
            int s = "playing".equals(status) ? PlaybackState.STATE_PLAYING : "loading".equals(status) ? PlaybackState.STATE_BUFFERING
                : "paused".equals(status) ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_STOPPED;
            mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(s, position, wantPlay ? 1f : 0f).build());
            mediaSession.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, reciterName).putLong(MediaMetadata.METADATA_KEY_DURATION, duration).build());
        } if (!terminal) getSystemService(NotificationManager.class).notify(72, notice()); }
    String title() { JSONObject r = rows == null || playlist == null ? null : rows.optJSONObject(playlist.index); return r == null ? "القرآن الكريم" : r.optString("title", "القرآن الكريم"); }
    /**
     * Fixed request codes with FLAG_UPDATE_CURRENT make each rebuild replace the earlier intent,
     * carrying the current session.
     */
    PendingIntent action(String v, int code) { return PendingIntent.getService(this, code, new Intent(this, QuranService.class).setAction(v)
        .putExtra("session", session), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
    Notification notice() {
        NotificationChannel channel = new NotificationChannel("elsalix_quran", "تلاوة القرآن", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null); getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // The first action flips between pause and play with wantPlay, and the notification is
        // ongoing only while playback is wanted.
        boolean pause = wantPlay;
        return new Notification.Builder(this, "elsalix_quran").setSmallIcon(R.drawable.ic_notification).setContentTitle(title()).setContentText(reciterName)
            .setContentIntent(PendingIntent.getActivity(this, 72, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setCategory(Notification.CATEGORY_TRANSPORT).setOngoing(pause).setOnlyAlertOnce(true)
            .addAction(new Notification.Action.Builder(pause ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                pause ? "إيقاف مؤقت" : "تشغيل", action(pause ? "PAUSE" : "PLAY", 73)).build())
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "إيقاف", action("STOP", 74)).build())
            .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1)).build();
    }
    /**
     * Bumping generation first makes every listener and tick of the released player a no-op.
     */
    void releasePlayer() { generation++; watchdog.reset(); wakeRenewAt = 0; if (progressTick != null) handler.removeCallbacks(progressTick); if (prepareTimeout != null) handler.removeCallbacks(prepareTimeout); if (player != null) { try { player.release(); } catch (RuntimeException ignored) {} player = null; } ready = false; }
    /**
     * Acquires for 60,000 ms but renews after 45,000 ms, so repeated calls from tick re-acquire
     * before the timeout while skipping calls in between.
     */
    void holdWake() { if (wake == null || wake.isHeld() && SystemClock.elapsedRealtime() < wakeRenewAt) return; wake.acquire(60_000); wakeRenewAt = SystemClock.elapsedRealtime() + 45_000; }
    void releaseWake() { if (wake != null && wake.isHeld()) wake.release(); wakeRenewAt = 0; }
    void abandonFocus() { focusEpoch++; if (focus != null && manager != null) manager.abandonAudioFocusRequest(focus); focus = null; }
    /**
     * terminal is set first so queued commands are dropped, and publish runs after the release so
     * the snapshot shows the final status.
     */
    void finish(String value) { terminal = true; wantPlay = false; resumeOnGain = false; status = value; releasePlayer(); releaseWake(); abandonFocus();
        publish(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(startId); }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Publishes a stopped snapshot only when finish has not already published a terminal one.
     */
    @Override public void onDestroy() { if (active == this) active = null; if (!terminal) { terminal = true; status = "stopped"; wantPlay = false; lastState = snapshot().toString(); MainActivity.notifyQuran(lastState); }
        releasePlayer(); handler.removeCallbacksAndMessages(null); releaseWake(); abandonFocus(); if (mediaSession != null) mediaSession.release(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
}
