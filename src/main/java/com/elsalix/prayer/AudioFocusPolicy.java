/*
 * Turns audio focus changes into paused, ducked and stopped flags plus a volume factor, which
 * AdhanService reads.
 */
package com.elsalix.prayer;

import android.media.AudioManager;

final class AudioFocusPolicy {
  boolean paused;
  boolean ducked;
  boolean stopped;

  void change(int focusChange) {
    // Stopped is final: after a full LOSS, a later GAIN is ignored.
    if (stopped) return;
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) ducked = true;
    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { paused = true; ducked = false; }
    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) { stopped = true; paused = true; ducked = false; }
    else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) { paused = false; ducked = false; }
  }

  /**
   * Ducking plays at a quarter of the base volume.
   */
  float volume(float base) { return base * (ducked ? 0.25f : 1f); }
}
