package com.pelrivik.p2pcall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * Menerima pesan FCM saat aplikasi tidak di depan: panggilan masuk
 * (notifikasi panggilan penuh-layar), pesan obrolan, dan pembatalan
 * panggilan (`type:"cancel"`). Aksi Jawab/buka dari notifikasi diteruskan
 * ke {@link MainActivity} dengan {@link #EXTRA_ACTION} yang dilindungi {@link #EXTRA_NONCE};
 * Tolak dikirim ke {@link DeclineReceiver}.
 */
public class CallMessagingService extends FirebaseMessagingService {

  static final String CHANNEL = "calls_v2";
  /** Extra berisi aksi notifikasi; hanya diterima bila nonce-nya cocok. */
  static final String EXTRA_ACTION = "p2p_action";
  static final String EXTRA_NONCE = "p2p_nonce";
  /** Penelepon yang masih berdering per-ruang — agar Tolak/penutupan tahu
   *  identitas panggilannya. */
  private static final java.util.Map<String, java.util.Map<String, String>> ringing =
      new java.util.concurrent.ConcurrentHashMap<>();
  static java.util.Map<String, String> take(String room) {
    // Ambil dan hapus data panggilan yang sedang berdering untuk ruang ini.
    return room == null ? null : ringing.remove(room);
  }

  static synchronized String nonce(android.content.Context ctx) {
    android.content.SharedPreferences sp = ctx.getSharedPreferences("p2pcall", MODE_PRIVATE);
    String n = sp.getString("actionNonce", null);
    if (n == null) {
      byte[] b = new byte[24];
      new java.security.SecureRandom().nextBytes(b);
      n = android.util.Base64.encodeToString(b, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
      sp.edit().putString("actionNonce", n).apply();
    }
    return n;
  }

  static boolean trusted(android.content.Context ctx, Intent i) {
    String got = i.getStringExtra(EXTRA_NONCE);
    return got != null && java.security.MessageDigest.isEqual(got.getBytes(), nonce(ctx).getBytes());
  }
  static int notifId(String room) { return room == null ? 0 : room.hashCode(); }

  @Override
  public void onMessageReceived(RemoteMessage m) {
    java.util.Map<String, String> d = m.getData();
    String type = d.get("type");
    if ("cancel".equals(type)) {
      // Hanya pembatal (penelepon atau perangkat kita sendiri) yang boleh
      // membatalkan — penelepon acak tak bisa memadamkan panggilan lain.
      java.util.Map<String, String> call = ringing.get(d.get("room") == null ? "" : d.get("room"));
      String me = getSharedPreferences("p2pcall", MODE_PRIVATE).getString("myId", null);
      String who = d.get("caller");
      if (call == null || who == null || who.equals(call.get("caller")) || who.equals(me)) {
        NotificationManagerCompat.from(this).cancel(notifId(d.get("room")));
        Ringer.stop(d.get("room"));
        java.util.Map<String, String> missed = take(d.get("room"));
        if (missed != null) ChatInbox.recordCall(this, missed, "missed");
      }
      return;
    }
    // Pesan masuk saat jendela tidak di depan: simpan dan beri notifikasi.
    if ("msg".equals(type) && !MainActivity.inForeground) { ChatInbox.receive(this, d); return; }
    // Saat app di depan, tak perlu notifikasi panggilan; notifikasi ini
    // hanya untuk saat app tidak di depan.
    if ("call".equals(type) && !MainActivity.inForeground) showIncoming(this, d);
  }

  @Override
  public void onNewToken(String token) {
    getSharedPreferences("p2pcall", MODE_PRIVATE).edit().putString("token", token).apply();
    CallBridge.onToken(token);
  }

  /** Jalur aksi dari notifikasi ke Activity, terlindungi nonce. */
  private static PendingIntent activityPI(android.content.Context ctx, String action, java.util.Map<String, String> d, int reqCode) {
    Intent i = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(EXTRA_ACTION, action)
        .putExtra("room", d.get("room"))
        .putExtra("from", d.get("caller"))
        .putExtra("video", d.get("video"))
        .putExtra(EXTRA_NONCE, nonce(ctx));
    return PendingIntent.getActivity(ctx, reqCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void showIncoming(android.content.Context ctx, java.util.Map<String, String> d) {
    String room = d.get("room");
    String caller = d.get("caller");
    String name = d.get("name");
    boolean video = "1".equals(d.get("video"));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Panggilan masuk", NotificationManager.IMPORTANCE_HIGH);
      ch.setSound(null, null); // bunyi ditangani Ringer
      ch.enableVibration(false);
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
    int reqBase = notifId(room) * 4;
    PendingIntent contentPI = activityPI(ctx, "incoming", d, reqBase);
    PendingIntent answerPI = activityPI(ctx, "answer", d, reqBase + 1);
    // Tolak ditangani DeclineReceiver tanpa membuka Activity.
    PendingIntent declinePI = PendingIntent.getBroadcast(ctx, reqBase + 2,
        new Intent(ctx, DeclineReceiver.class).putExtra("room", room).putExtra("from", caller),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Person person = new Person.Builder()
        .setName(name != null && !name.isEmpty() ? name : caller)
        .setImportant(true).build();

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle(person.getName())
        .setContentText(video ? "Panggilan video" : "Panggilan suara")
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // terlihat di layar kunci
        .setOngoing(true)
        .setAutoCancel(true)
        .setTimeoutAfter(45000)
        .setContentIntent(contentPI)
        // Layar penuh ala telepon → Activity naik walau aplikasi tertutup.
        .setFullScreenIntent(contentPI, true)
        // Gaya panggilan bawaan Android dengan tombol Tolak/Jawab.
        .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, declinePI, answerPI));

    try { NotificationManagerCompat.from(ctx).notify(notifId(room), b.build()); ringing.put(room, new HashMap<String, String>(d)); Ringer.start(ctx, room); }
    catch (SecurityException ignored) { /* izin notifikasi belum ada */ }
  }
}
