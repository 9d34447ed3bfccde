/*
 * Plays the one fixed prelude recording for a known message through PcmAudioPlayer, then runs a
 * completion callback. The static owner makes sure only one instance plays at a time. A
 * per-instance generation counter makes a late completion, error or timeout do nothing after
 * close(). Each status is saved in preferences and sent to MainActivity.
 */
package com.elsalix.prayer;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;

/** Plays the Arabic Fajr prelude recording before the Adhan. */
final class ArabicSpeech {
  static final String PREF = "elsalix_announcement";
  /**
   * The instance currently playing; only it records a status on finish.
   */
  private static ArabicSpeech owner;
  private final Context context;
  private final AudioAttributes attributes;
  private final Handler main = new Handler(Looper.getMainLooper());
  private PcmAudioPlayer player;
  private long generation;
  private Runnable completion;
  private Runnable timeout;

  ArabicSpeech(Context context, AudioAttributes attributes) {
    this.context = context.getApplicationContext();
    this.attributes = attributes;
  }

  /**
   * Only this exact message maps to an asset; anything else returns null, and speak finishes with
   * "error".
   */
  static String asset(String message) {
    if ("الصلاة خير من النوم".equals(message)) {
      return "www/audio/reminders/fajr-user-approved-1.0.103.mp3";
    }
    return null;
  }

  void speak(String message, float volume, Runnable completionCallback) {
    // Stops any other instance's playback; closing it also drops that instance's completion
    // callback.
    if (owner != null && owner != this) owner.close();
    close();
    // Captured after close() has already bumped generation, so callbacks from earlier speak calls
    // are ignored.
    long expectedGeneration = generation;
    completion = completionCallback;
    owner = this;
    record(context, "loading");
    String asset = asset(message);
    if (asset == null || !Float.isFinite(volume)) {
      finish(expectedGeneration, "error");
      return;
    }
    if (volume <= 0) {
      // A volume of 0 or less reports "muted" and runs the completion at once, so the caller
      // carries on.
      finish(expectedGeneration, "muted");
      return;
    }
    // If no result arrives within 30 seconds, playback finishes as "error".
    timeout = () -> finish(expectedGeneration, "error");
    main.postDelayed(timeout, 30_000L);
    try {
      player = new PcmAudioPlayer(context);
      player.play(asset, attributes, Math.max(0, Math.min(1, volume)), new PcmAudioPlayer.Listener() {
        @Override public void complete() {
          // Runs finish on the main looper, where close() and the timeout also run.
          main.post(() -> finish(expectedGeneration, "finished"));
        }

        @Override public void error(Exception cause) {
          main.post(() -> finish(expectedGeneration, "error"));
        }
      });
      // Skipped if playback already finished synchronously and bumped generation.
      if (expectedGeneration == generation && owner == this) record(context, "playing");
    } catch (RuntimeException fallback) { finish(expectedGeneration, "error"); }
  }

  void setVolume(float volume) {
    if (Float.isFinite(volume) && player != null) player.setVolume(Math.max(0, Math.min(1, volume)));
  }

  /**
   * Records "cancelled" only when no instance is playing.
   */
  static void recordCancellation(Context context) { if (owner == null) record(context, "cancelled"); }
  static void record(Context context, String status) {
    try {
      context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
        .putString("status", status).apply();
    } catch (RuntimeException ignored) {}
    try { MainActivity.notifyAnnouncement(status); } catch (RuntimeException ignored) {}
  }

  private void finish(long expectedGeneration, String status) {
    if (expectedGeneration != generation) return;
    Runnable nextStep = completion;
    boolean current = owner == this;
    // The completion is read before close() clears it; the status is recorded only if this
    // instance was still the owner, but the completion runs either way.
    close(); if (current) record(context, status); if (nextStep != null) nextStep.run();
  }

  void close() {
    if (owner == this) owner = null;
    generation++; completion = null; if (timeout != null) main.removeCallbacks(timeout); timeout = null; PcmAudioPlayer old = player; player = null; if (old != null) old.stop();
  }
}
