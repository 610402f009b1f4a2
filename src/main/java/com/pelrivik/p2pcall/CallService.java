/*
 * Keeps a foreground service running during a call. Each start command rebuilds the ongoing-call
 * notification from the "name" and "video" extras and promotes the service with it. Tapping the
 * notification brings MainActivity back. The hang-up button reopens MainActivity with the "hangup"
 * action plus the shared nonce, which MainActivity checks before acting. The service stops itself
 * if promotion throws or the task is swiped away.
 */
package com.pelrivik.p2pcall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;

/**
 * Layanan foreground selama panggilan berlangsung (tipe mikrofon, plus
 * kamera untuk video call). Menampilkan notifikasi panggilan berlangsung
 * dengan tombol tutup telepon dan ketukan untuk kembali ke aplikasi.
 */
public class CallService extends Service {

  static final String CHANNEL = "ongoing";
  /**
   * A fixed id means a repeated start replaces the same ongoing notification instead of adding a
   * second one.
   */
  static final int ID = 7701;

  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    // The intent may be null; then the title falls back to the generic name and the call is
    // treated as voice.
    String name = i != null ? i.getStringExtra("name") : null;
    boolean video = i != null && i.getBooleanExtra("video", false);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Panggilan berlangsung", NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
    // The two PendingIntents share the same component and differ only in extras, which
    // PendingIntent matching ignores. Request codes 1 and 2 keep them apart; with one shared code,
    // FLAG_UPDATE_CURRENT would merge them into a single intent.
    PendingIntent openPI = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent endPI = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(CallMessagingService.EXTRA_ACTION, "hangup")
        .putExtra(CallMessagingService.EXTRA_NONCE, CallMessagingService.nonce(this)),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Person person = new Person.Builder().setName(name != null && !name.isEmpty() ? name : "Panggilan").build();
    Notification n = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.sym_action_call)
        .setContentTitle(person.getName())
        .setContentText(video ? "Video call berlangsung · ketuk untuk kembali" : "Panggilan suara berlangsung · ketuk untuk kembali")
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setOngoing(true)
        // Timer hitung-naik bawaan sistem di notifikasi — tampil walaupun
        // hanya dipandang sekilas dari bayangan notifikasi.
        .setUsesChronometer(true)
        .setContentIntent(openPI)
        .setStyle(NotificationCompat.CallStyle.forOngoingCall(person, endPI))
        .build();

    // Below API R the type stays 0. From R the camera type is added only for video, so a voice
    // call never claims the camera.
    int fgType = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      fgType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      if (video) fgType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
    }
    // If promotion throws, the service stops rather than keep running without a foreground
    // notification.
    try { ServiceCompat.startForeground(this, ID, n, fgType); }
    catch (Exception ignored) { stopSelf(); }
    // START_NOT_STICKY: kalau dimatikan sistem, jangan dihidupkan kembali.
    return START_NOT_STICKY;
  }

  /** App disapu dari recents → hentikan layanan. */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    stopSelf();
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
