/*
 * Stores chat messages and call records that arrive by push while the window is not in front. They
 * are kept as one JSON array under the "inbox" key of the shared "p2pcall" preferences, with only
 * the newest 300 entries kept. receive and recordCall append to that array and post notifications.
 * take hands the whole array to the app once and deletes it, so an entry is returned at most once.
 * All three methods that touch the array synchronize on the class, so their read-modify-write
 * steps never interleave. Tapping a notification reopens MainActivity with the "chat" action and
 * the nonce from CallMessagingService.
 */
package com.pelrivik.p2pcall;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pesan obrolan dan catatan panggilan yang datang lewat FCM saat jendela
 * messenger tidak di depan. Disimpan dulu (pesan tak boleh hilang), lalu
 * diserahkan ke app lewat {@link #take}.
 */
final class ChatInbox {

  static final String CHANNEL = "messages";
  private static final String KEY = "inbox";

  /**
   * The same value is the notification id and the tap PendingIntent's request code, so each sender
   * keeps one notification and one tap target. clear cancels by this id.
   */
  static int notifId(String from) { return ("msg:" + from).hashCode(); }

  private static android.content.SharedPreferences prefs(android.content.Context ctx) {
    return ctx.getSharedPreferences("p2pcall", android.content.Context.MODE_PRIVATE);
  }

  /**
   * Stored text that cannot be parsed yields an empty array, so the next save overwrites it.
   */
  private static JSONArray read(android.content.Context ctx) {
    try { return new JSONArray(prefs(ctx).getString(KEY, "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  static synchronized void receive(android.content.Context ctx, java.util.Map<String, String> d) {
    String from = d.get("caller");
    if (from == null) return;

    JSONArray arr = read(ctx);
    try {
      arr.put(new JSONObject()
          .put("from", from).put("name", d.get("name")).put("text", d.get("text"))
          .put("mid", d.get("mid"))
          .put("media", d.get("media")).put("re", d.get("re")).put("fwd", d.get("fwd"))
          .put("grp", d.get("grp")).put("q", "1".equals(d.get("q")))
          .put("t", System.currentTimeMillis()));
      while (arr.length() > 300) arr.remove(0); // batasi, jangan kebablasan
    } catch (Exception ignored) {}
    // The entry is saved before the notification and the delivery ack are attempted, so a failure
    // in those steps cannot lose it.
    prefs(ctx).edit().putString(KEY, arr.toString()).apply();

    // Pesan bertanda "q" disimpan tanpa notifikasi.
    if (!"1".equals(d.get("q"))) notify(ctx, from, arr);

    // Kirim tanda terima (ack "d") ke pengirim.
    String me = prefs(ctx).getString("myId", null);
    String mid = d.get("mid");
    // The "d" ack is sent only when our own id and a non-empty message id are known; a failed post
    // is ignored.
    if (me != null && mid != null && !mid.isEmpty()) {
      try {
        DeclineReceiver.post(ctx, new JSONObject().put("from", me).put("to", from).put("type", "ack").put("s", "d")
            .put("mids", new JSONArray().put(mid)));
      } catch (Exception ignored) {}
    }
  }

  /** Serahkan isi antrean ke app sekali, lalu kosongkan. */
  static synchronized JSONArray take(android.content.Context ctx) {
    // Reading and removal run under the class lock, so a message arriving in between cannot be
    // deleted without being returned.
    JSONArray arr = read(ctx);
    prefs(ctx).edit().remove(KEY).apply();
    return arr;
  }

  /** Ketika ruang obrolan dibuka, notifikasinya tak perlu lagi. */
  static void clear(android.content.Context ctx, String from) {
    NotificationManagerCompat.from(ctx).cancel(notifId(from));
  }

  private static void notify(android.content.Context ctx, String from, JSONArray arr) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Pesan", NotificationManager.IMPORTANCE_HIGH);
      ((NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }

    // Pesan tersimpan dari pengirim yang sama ditampilkan dalam
    // notifikasi bergaya MessagingStyle.
    NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(new Person.Builder().setName("Saya").build());
    // The first pass counts this sender's entries not flagged "q" and keeps the last non-empty
    // display name, falling back to the sender id.
    String name = from;
    int total = 0;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject m = arr.optJSONObject(i);
      if (m == null || !from.equals(m.optString("from")) || m.optBoolean("q")) continue;
      String n = m.optString("name"); if (!n.isEmpty()) name = n;
      total++;
    }
    Person sender = new Person.Builder().setName(name).build();
    int shown = 0;
    // The second pass adds only the last six of those entries. With total 10, shown runs 0 to 9
    // and total - shown exceeds 6 for the first four, so entries 5 to 10 are added.
    for (int i = 0; i < arr.length(); i++) {
      JSONObject m = arr.optJSONObject(i);
      if (m == null || !from.equals(m.optString("from")) || m.optBoolean("q")) continue;
      // Cukup 6 pesan terakhir; sisanya sudah tergambarkan angkanya.
      if (total - shown++ > 6) continue;
      style.addMessage(m.optString("text"), m.optLong("t"), sender);
    }

    // Ketuk → tepat ke ruang obrolan (MainActivity, terlindungi nonce).
    Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(CallMessagingService.EXTRA_ACTION, "chat")
        .putExtra(CallMessagingService.EXTRA_NONCE, CallMessagingService.nonce(ctx))
        .putExtra("from", from);
    PendingIntent contentPI = PendingIntent.getActivity(ctx, notifId(from), open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setStyle(style)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setNumber(total)
        .setAutoCancel(true)
        .setContentIntent(contentPI);
    // Without notification permission, notify throws SecurityException; the message stays queued
    // and only the alert is skipped.
    try { NotificationManagerCompat.from(ctx).notify(notifId(from), b.build()); } catch (SecurityException ignored) {}
  }

  /** Catatan satu panggilan (ditolak/tak terjawab) ke riwayat obrolan. */
  static synchronized void recordCall(android.content.Context ctx, java.util.Map<String, String> d, String status) {
    String from = d.get("caller");
    String room = d.get("room");
    // Records missing a caller or room are neither stored nor notified.
    if (from == null || room == null) return;
    JSONArray arr = read(ctx);
    try {
      arr.put(new JSONObject().put("kind", "call").put("from", from).put("name", d.get("name"))
          .put("room", room)
          .put("video", "1".equals(d.get("video"))).put("status", status)
          .put("t", System.currentTimeMillis()));
      while (arr.length() > 300) arr.remove(0);
    } catch (Exception ignored) {}
    // This uses the same 300-entry cap and key as receive, so call records and messages sit in one
    // queue in arrival order.
    prefs(ctx).edit().putString(KEY, arr.toString()).apply();
    // Tak terjawab → satu notifikasi, pakai ID dari asal panggilan agar
    // panggilan ulang dari orang yang sama mengganti (bukan menumpuk).
    if ("missed".equals(status)) notifyMissed(ctx, from, d.get("name"), "1".equals(d.get("video")));
  }

  private static void notifyMissed(android.content.Context ctx, String from, String name, boolean video) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel("missed", "Panggilan tak terjawab", NotificationManager.IMPORTANCE_DEFAULT);
      ((NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
    Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(CallMessagingService.EXTRA_ACTION, "chat")
        .putExtra(CallMessagingService.EXTRA_NONCE, CallMessagingService.nonce(ctx))
        .putExtra("from", from);
    // Built with a different prefix than notifId, so a person's missed-call alert is kept apart
    // from their chat notification, while repeat missed calls from them reuse one id.
    int id = ("missed:" + from).hashCode();
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "missed")
        .setSmallIcon(android.R.drawable.stat_notify_missed_call)
        .setContentTitle(name != null && !name.isEmpty() ? name : from)
        .setContentText(video ? "Panggilan video tak terjawab" : "Panggilan suara tak terjawab")
        .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
        .setAutoCancel(true)
        .setContentIntent(pi);
    try { NotificationManagerCompat.from(ctx).notify(id, b.build()); } catch (SecurityException ignored) {}
  }
}
