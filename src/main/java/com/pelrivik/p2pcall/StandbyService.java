/*
 * Keeps a standby foreground service running only while the "standby" preference is on. sync reads
 * that flag and either starts the service as a foreground service or stops it. onStartCommand then
 * posts a low-priority ongoing notification and promotes the service to the foreground. If that
 * promotion fails, the service stops itself.
 */
package com.pelrivik.p2pcall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Layanan siaga: foreground dengan notifikasi berprioritas rendah agar app
 * tetap terjangkau di latar belakang. Hidup hanya bila setelan siaga
 * (prefs "p2pcall", kunci "standby") menyala.
 */
public class StandbyService extends Service {

  /**
   * The same id is used to create the channel and to build the notification, so the two must stay
   * equal.
   */
  static final String CHANNEL = "standby";
  static final int ID = 7702;

  /** Nyalakan atau matikan layanan sesuai setelan siaga. */
  static void sync(Context ctx) {
    Intent i = new Intent(ctx, StandbyService.class);
    // A missing preference counts as off, so the service is stopped. Stopping a service that is
    // not running has no effect.
    if (ctx.getSharedPreferences("p2pcall", Context.MODE_PRIVATE).getBoolean("standby", false)) {
      // A service started this way must call startForeground soon after, which onStartCommand does
      // on every start.
      ContextCompat.startForegroundService(ctx, i);
    } else {
      ctx.stopService(i);
    }
  }

  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    // This runs on every start; recreating an existing channel with the same id does not change
    // its importance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Siaga", NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
    Notification n = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("Siaga")
        .setContentText("Siap menerima panggilan")
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .build();
    // From API 34 a foreground service type must be passed; older versions get 0.
    int fgType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : 0;
    // If entering the foreground throws, the service ends instead of crashing. START_STICKY is
    // still returned.
    try { ServiceCompat.startForeground(this, ID, n, fgType); }
    catch (Exception ignored) { stopSelf(); }
    // Dihidupkan kembali oleh sistem bila dimatikan.
    return START_STICKY;
  }

  /**
   * Not bindable; the service is only started and stopped through sync.
   */
  @Override
  public IBinder onBind(Intent intent) { return null; }
}
