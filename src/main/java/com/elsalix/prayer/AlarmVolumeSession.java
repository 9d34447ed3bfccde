/*
 * Raises the alarm stream for an alert and later puts it back. begin stores the before and applied
 * levels in shared preferences. restore resets the stream to before only when it still equals
 * applied, then clears the record. Because the record is persisted, a restore in a new process can
 * still undo the change.
 */
package com.elsalix.prayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

/** Tracks a temporary alarm-volume change and only restores untouched values. */
final class AlarmVolumeSession {
  private static final String PREF = "elsalix_alarm_volume";

  static void begin(
    Context context,
    boolean protectedVolume,
    boolean needsSound,
    float requestedVolume
  ) {
    if (!protectedVolume || !needsSound || requestedVolume <= 0f) return;
    AudioManager manager = context.getSystemService(AudioManager.class);
    // Fixed-volume devices are left untouched.
    if (manager == null || manager.isVolumeFixed()) return;
    try {
      int before = manager.getStreamVolume(AudioManager.STREAM_ALARM);
      int max = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
      boolean ringerQuiet = manager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
      int desired = AlarmVolumePolicy.target(
        protectedVolume, needsSound, ringerQuiet, before, max, requestedVolume);
      // When the policy keeps the current level, nothing is saved, so restore has no work to do.
      if (desired == before) return;
      SharedPreferences values = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
      // The record is saved synchronously before the volume changes; if saving fails, the volume
      // is left alone.
      if (!values.edit().putInt("before", before).putInt("applied", desired).commit()) return;
      try {
        manager.setStreamVolume(AudioManager.STREAM_ALARM, desired, 0);
      } catch (RuntimeException ignored) {
        // The record is removed if setting the volume fails, so restore does not act on a change
        // that never happened.
        values.edit().clear().commit();
      }
    } catch (RuntimeException ignored) {}
  }

  static void restore(Context context) {
    SharedPreferences values = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    if (!values.contains("before")) return;
    int before = values.getInt("before", 0);
    // The default of -1 can never match a real stream volume.
    int applied = values.getInt("applied", -1);
    AudioManager manager = context.getSystemService(AudioManager.class);
    if (manager == null) return;
    try {
      int current = manager.getStreamVolume(AudioManager.STREAM_ALARM);
      if (AlarmVolumePolicy.restore(current, applied)) {
        manager.setStreamVolume(AudioManager.STREAM_ALARM, before, 0);
      }
    } catch (RuntimeException ignored) {
      // On failure the record is kept so the next restore can try again.
      return;
    }
    values.edit().clear().commit();
  }
}
