/*
 * Plays a prayer-time recording as a foreground service, optionally preceded by the spoken Fajr
 * prelude from ArabicSpeech and followed by the "wasilah" recording. onStartCommand reads the
 * settings, posts the notification, takes a wake lock and transient audio focus, and raises the
 * alarm volume through AlarmVolumeSession; then it either starts the prelude or calls play. The
 * generation counter is bumped by release(), so the watchdog, the focus listener and the prelude
 * completion each ignore themselves once their session ends. Player callbacks are guarded by
 * comparing player identity instead. finishPlayback records the status, releases everything and
 * stops the service, and the static volume() reaches the running instance through active.
 */
package com.elsalix.prayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class AdhanService extends Service {
  /**
   * Weak so the static volume() never keeps a destroyed service alive; onDestroy clears it only
   * while it still points at that instance.
   */
  static WeakReference<AdhanService> active = new WeakReference<>(null);
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Replaced with a fresh policy on every start, so a stopped or paused state from an earlier
   * session's focus loss does not carry over.
   */
  AudioFocusPolicy focusState = new AudioFocusPolicy();
  PowerManager.WakeLock wake;
  PcmAudioPlayer player;
  JSONObject settings;
  boolean preview;
  /**
   * Set by finishPlayback so that onDestroy does not send a second "stopped" status.
   */
  boolean terminal;
  boolean duaPlaying;
  int startId;
  /**
   * Incremented in release(); callbacks capture the value at start and do nothing once it differs.
   */
  long generation;

  @Override public void onCreate() {
    super.onCreate();
    // Undoes an alarm volume left raised by a process that died during playback; restore acts only
    // when a saved record exists.
    AlarmVolumeSession.restore(this);
    active = new WeakReference<>(this);
  }

  // Changes the volume of the running service, if there is one.
  static void volume(double level) {
    AdhanService service = active.get();
    if (service == null) return;
    float clamped = (float) Math.max(0, Math.min(1, level));
    try {
      // Writing into settings lets applyFocus and any later play() use the new level; with no
      // session running, settings is null and applyFocus returns early.
      if (service.settings != null) service.settings.put("volume", clamped);
    } catch (Exception ignored) {}
    service.applyFocus();
  }

  static String prayerName(String name) {
    switch (name == null ? "" : name) {
      case "fajr": return "الفجر";
      case "dhuhr": return "الظهر";
      case "asr": return "العصر";
      case "maghrib": return "المغرب";
      case "isha": return "العشاء";
      default: return "الصلاة";
    }
  }

  Notification notice(String title) {
    // The channel has low importance and no sound, so the notification itself makes no noise over
    // the recording.
    NotificationChannel channel = new NotificationChannel("elsalix_adhan", "أذان الصلاة", NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null, null);
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The STOP action comes back into onStartCommand, which finishes playback with "stopped".
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, AdhanService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "elsalix_adhan")
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title).setContentText("صلاتي · اضغط إيقاف لإنهاء الصوت")
      .setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_ALARM)
      .addAction(new Notification.Action.Builder(null, "إيقاف", stop).build())
      .build();
  }

  ArabicSpeech prelude;
  String pendingRecording;
  AudioManager manager;
  AudioAttributes attributes;
  AudioFocusRequest focus;
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // Kept so stopSelf(startId) in finishPlayback does not stop the service if a newer start has
    // arrived since.
    startId = id;
    stopService(new Intent(this, FajrPreviewService.class));
    // A null intent, as on a system restart, is treated the same as STOP.
    if (intent == null || "STOP".equals(intent.getAction())) {
      finishPlayback("stopped");
      return START_NOT_STICKY;
    }
    // Ends any previous session first: bumps generation, stops the old player and prelude, and
    // abandons the old focus.
    release();
    focusState = new AudioFocusPolicy();
    terminal = false;
    settings = PrayerSchedule.config(this);
    preview = intent.getBooleanExtra("preview", false);
    if (!preview && !settings.optBoolean("enabled")) {
      finishPlayback("stopped");
      return START_NOT_STICKY;
    }
    // Previews take voice and volume from the intent and turn dua off, so only one recording
    // plays; a missing voice extra removes the key, and the voice falls back to nufais below.
    if (preview) try {
      settings.put("voice", intent.getStringExtra("voice"));
      settings.put("volume", intent.getDoubleExtra("volume", 1d));
      settings.put("dua", false);
    } catch (Exception ignored) {}

    String prayer = intent.getStringExtra("prayer");
    String title = preview ? "الاستماع للأذان والدعاء" : "حان وقت صلاة " + prayerName(prayer);
    // Notification id 71 is reused by notify() in complete() to change the title for the wasilah
    // recording.
    startForeground(71, notice(title));
    MainActivity.notifyAdhan();
    MainActivity.notifyPlayback("loading");
    wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elsalix:adhan");
    wake.acquire(10 * 60_000L);
    long expectedGeneration = generation;
    // Watchdog matching the 10-minute (600,000 ms) wake-lock timeout; release() removes it with
    // all other handler messages.
    handler.postDelayed(() -> { if (expectedGeneration == generation) finishPlayback("error"); }, 10 * 60_000L);
    manager = getSystemService(AudioManager.class);
    attributes = new AudioAttributes.Builder()
      .setUsage(preview ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(attributes)
      .setWillPauseWhenDucked(false)
      .setOnAudioFocusChangeListener(change -> {
        if (expectedGeneration != generation) return;
        onAudioFocusChange(change);
      }, handler)
      .build();
    // Anything but an immediate grant ends the session with status "blocked".
    if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      finishPlayback("blocked");
      return START_NOT_STICKY;
    }
    // Only prayer alerts are protected from accidental mute or low alarm volume.
    AlarmVolumeSession.begin(this, settings.optBoolean("silentMode", true), !preview, (float) settings.optDouble("volume", 1));

    duaPlaying = "dua".equals(intent.getStringExtra("kind"));
    String recording = settings.optString("voice", "nufais");
    // Unknown voice names fall back to nufais, for example "custom" becomes "nufais".
    if (!recording.matches("nufais|qatami|makkah|aqsa")) recording = "nufais";
    // A start with kind "dua" plays wasilah directly, and duaPlaying then prevents complete() from
    // chaining wasilah again.
    if (duaPlaying) recording = "wasilah"; else if ("qatami".equals(recording)) recording = "qatami-user-v2";

    boolean fajrReminder = !preview && "fajr".equals(prayer) && settings.optBoolean("fajrAnnouncement", true);
    NotificationManager notifications = getSystemService(NotificationManager.class);
    // When the policy refuses, for example with notifications off or a volume of 0, the prelude is
    // skipped and the recording plays at once.
    if (fajrReminder && FajrAnnouncementPolicy.canPlay(PrayerSchedule.notificationsAllowed(this), notifications.getCurrentInterruptionFilter(), settings.optDouble("volume", 1d))) {
      pendingRecording = recording;
      prelude = new ArabicSpeech(this, attributes);
      MainActivity.notifyPlayback("fajr");
      prelude.speak("الصلاة خير من النوم", (float) settings.optDouble("volume", 1d), () -> {
        if (expectedGeneration != generation) return;
        // If focus is paused when the prelude ends, the recording stays queued for
        // onAudioFocusChange to start once focus returns.
        prelude = null; if (focusState.paused || pendingRecording == null) return;
        String queued = pendingRecording; pendingRecording = null; play(queued);
      });
    } else play(recording); return START_NOT_STICKY;
  }

  /**
   * A stop is checked first. A pause closes the prelude, which drops its completion, but keeps
   * pendingRecording. For example, LOSS_TRANSIENT during the prelude closes it; the following GAIN
   * then starts the queued recording. Otherwise only volume and pause are reapplied.
   */
  void onAudioFocusChange(int change) { focusState.change(change); if (focusState.stopped) { finishPlayback("stopped"); return; } if (prelude != null && focusState.paused) { prelude.close(); prelude = null; } if (!focusState.paused && prelude == null && pendingRecording != null) { String recording = pendingRecording; pendingRecording = null; play(recording); return; } applyFocus(); }

  void applyFocus() {
    if (settings == null) return;
    // Clamped again because a preview's volume extra can be any double.
    float volume = (float) Math.max(0, Math.min(1, settings.optDouble("volume", 1)));
    // When ducked, a level of 0.8 becomes 0.2.
    if (prelude != null) prelude.setVolume(focusState.volume(volume));
    if (player != null) { player.setVolume(focusState.volume(volume)); player.setPaused(focusState.paused); }
  }

  void play(String recording) {
    if (player != null) player.stop();
    // "qatami-user-v2" maps to qatami-original-v4.ogg, "wasilah" to wasilah.mp3, and "makkah" to
    // makkah-clean-v3.mp3.
    String asset = "qatami-user-v2".equals(recording) ? "qatami-original-v4.ogg"
      : recording + ("wasilah".equals(recording) ? "" : "-clean-v3") + ".mp3";
    float volume = focusState.volume((float) Math.max(0, Math.min(1, settings.optDouble("volume", 1))));
    PcmAudioPlayer current = new PcmAudioPlayer(this);
    player = current;
    // A player created while focus is paused starts paused and stays silent until focus returns.
    current.setPaused(focusState.paused);
    if (!preview) PrayerSchedule.recordDelivery(this, "playing", null);
    MainActivity.notifyPlayback("wasilah".equals(recording) ? "dua" : "fajr".equals(recording) ? "fajr" : "adhan");
    current.play("www/audio/" + asset, attributes, volume, new PcmAudioPlayer.Listener() {
      @Override public void complete() {
        if (player != current) return;
        // Config is read again here, so turning the alerts off during the first recording prevents
        // wasilah from being chained.
        if (!preview && !duaPlaying && settings.optBoolean("dua", true) && PrayerSchedule.config(AdhanService.this).optBoolean("enabled")) {
          duaPlaying = true;
          getSystemService(NotificationManager.class).notify(71, notice("دعاء الوسيلة"));
          play("wasilah");
          return;
        }
        finishPlayback("finished");
      }
      // Errors from a player that has already been replaced are ignored.
      @Override public void error(Exception cause) { if (player != current) return; Log.w("ElsalixAudio", "PCM playback failed", cause); finishPlayback("error"); }
    });
  }

  void finishPlayback(String status) {
    // Preview sessions never write a delivery status.
    if (!preview) PrayerSchedule.recordDelivery(this, status, null);
    terminal = true;
    // Audio, focus, wake lock and volume are released before stopSelf, even if the service stays
    // alive for another start id.
    release();
    MainActivity.notifyPlayback(status);
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf(startId);
  }
  void release() {
    generation++;
    if (prelude != null) { prelude.close(); prelude = null; }
    pendingRecording = null;
    // Removes the 10-minute watchdog along with any pending focus callbacks on this handler.
    handler.removeCallbacksAndMessages(null);
    if (player != null) { player.stop(); player = null; }
    // Puts the alarm volume back only if the user has not changed it since it was raised.
    AlarmVolumeSession.restore(this);
    if (manager != null && focus != null) { manager.abandonAudioFocusRequest(focus); focus = null; }
    // The timed wake lock may have released itself already, and releasing a lock that is no longer
    // held throws.
    if (wake != null && wake.isHeld()) wake.release();
    wake = null;
  }
  /**
   * A service destroyed without finishPlayback still reports "stopped" to MainActivity.
   */
  @Override public void onDestroy() { if (active.get() == this) active.clear(); release(); if (!terminal) MainActivity.notifyPlayback("stopped"); MainActivity.notifyAdhanFinished(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
