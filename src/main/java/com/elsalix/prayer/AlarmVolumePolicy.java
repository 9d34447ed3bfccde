/*
 * Works out the alarm stream level to use during a prayer alert, and whether a later restore may
 * change it.
 */
package com.elsalix.prayer;

/** Chooses a temporary alarm volume; never lowers the current level. */
final class AlarmVolumePolicy {
  static int target(
    boolean protectedVolume,
    boolean needsSound,
    boolean ringerQuiet,
    int before,
    int max,
    float requestedVolume
  ) {
    if (!protectedVolume || !needsSound || requestedVolume <= 0f || max <= 0 || before < 0 || !ringerQuiet && before > 0) {
      return before;
    }
    // Sixty percent rounded up, at least 1: with max 7, ceil(4.2) gives 5, and the level never
    // falls below before.
    int desired = Math.max(1, (int) Math.ceil(max * 0.60d));
    return Math.max(before, Math.min(max, desired));
  }

  static boolean restore(int currentVolume, int volumeApplied) {
    return currentVolume == volumeApplied;
  }
}
