/*
 * Plays the Fajr announcement once as a foreground service. onStartCommand posts a silent
 * low-importance notice and tells MainActivity that a preview is on. It then replaces any earlier
 * ArabicSpeech and speaks at the saved volume with media usage. The speech's completion clears the
 * field and stops this start id. That lets onDestroy tell a finished speech (field null) from one
 * cut short, which it closes and records as cancelled before telling MainActivity that the preview
 * is off.
 */
package com.elsalix.prayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.IBinder;

/**
 * Foreground service that previews the Fajr announcement once, at the saved volume and with the
 * media usage. Its speech records each status for the page.
 */
public final class FajrPreviewService extends Service {
  ArabicSpeech speech;

  Notification notice() {
    NotificationChannel channel = new NotificationChannel("elsalix_announcement", "تنبيه الفجر", NotificationManager.IMPORTANCE_LOW);
    // A channel with no sound keeps the notice itself quiet, so only the speech is heard.
    channel.setSound(null, null);
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "elsalix_announcement")
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("الاستماع لتنبيه الفجر").setContentText("صلاتي")
      .setContentIntent(open).setOngoing(true).build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    startForeground(73, notice());
    MainActivity.notifyFajrPreview(true);
    // Closing the earlier speech before replacing it keeps a repeated start from playing two
    // announcements at once.
    if (speech != null) speech.close();
    // Media usage makes the preview follow the media stream. The volume passed next comes from the
    // saved config and is 1 when none is saved.
    speech = new ArabicSpeech(this, new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
    // The completion ends the service, whether the prelude finished, was muted or failed.
    speech.speak("الصلاة خير من النوم", (float) PrayerSchedule.config(this).optDouble("volume", 1), () -> { speech = null; stopSelf(id); });
    // The system does not restart the service after killing it, so a preview never replays on its
    // own.
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    // A speech that has not completed was stopped from elsewhere, unless a prelude has taken over.
    if (speech != null) { speech.close(); ArabicSpeech.recordCancellation(this); }
    MainActivity.notifyFajrPreview(false);
    // Removes the ongoing notice together with the service.
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
