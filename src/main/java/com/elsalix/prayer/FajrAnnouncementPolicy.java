package com.elsalix.prayer;

import android.app.NotificationManager;

/** Allows the Fajr reminder only with notifications allowed, an audible volume and alarms let through. */
final class FajrAnnouncementPolicy {
  static boolean canPlay(
    boolean notificationsAllowed,
    int interruptionFilter,
    double enabledVolume
  ) {
    // A volume that is NaN, infinite or zero and below blocks the reminder.
    if (!notificationsAllowed || !Double.isFinite(enabledVolume) || enabledVolume <= 0) return false;
    // All, alarms-only and priority filters pass. Any other filter, including total silence,
    // blocks.
    return interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL
      || interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS
      || interruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY;
  }
}
