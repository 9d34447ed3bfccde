package com.elsalix.prayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts for the legacy approach alarm only cancel it.
 */
public final class ApproachReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // Only cancels the legacy approach alarm; nothing is rescheduled here.
    PrayerSchedule.cancelLegacyApproach(context);
  }
}
