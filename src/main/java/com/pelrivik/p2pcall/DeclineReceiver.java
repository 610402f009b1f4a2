package com.pelrivik.p2pcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import java.io.OutputStream;

/**
 * Tombol "Tolak" di notifikasi panggilan masuk: hentikan dering dan
 * notifikasi, catat panggilan sebagai ditolak, lalu kirim sinyal
 * `decline` ke server sinyal dari thread pendek.
 */
public class DeclineReceiver extends BroadcastReceiver {

  /** Bawaan; setelan prefs "signalUrl" dapat mengarahkan ke server lain. */
  static final String SIGNAL_URL = "https://relay.example/signal";

  /** Kirim sinyal kecil ke server sinyal. */
  static void post(Context ctx, org.json.JSONObject body) {
    java.net.HttpURLConnection conn = null;
    try {
      android.content.SharedPreferences sp = ctx.getSharedPreferences("p2pcall", Context.MODE_PRIVATE);
      body.put("dev", sp.getString("dev", null));
      body.put("secret", sp.getString("secret", null));
      conn = (java.net.HttpURLConnection) new java.net.URL(sp.getString("signalUrl", SIGNAL_URL)).openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = conn.getOutputStream()) {
        os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
      conn.getResponseCode();
    } catch (Exception ignored) {
      // Best-effort — kegagalan kirim diabaikan.
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String room = intent.getStringExtra("room");
    String from = intent.getStringExtra("from");
    // Hilangkan notifikasi + bunyinya segera.
    NotificationManagerCompat.from(context).cancel(CallMessagingService.notifId(room));
    Ringer.stop(room);
    java.util.Map<String, String> declined = CallMessagingService.take(room); // telepon ini ditolak → bukan tak terjawab
    if (declined != null) ChatInbox.recordCall(context, declined, "declined");

    String me = context.getSharedPreferences("p2pcall", Context.MODE_PRIVATE).getString("myId", null);
    if (me == null || from == null) return;

    PendingResult pending = goAsync();
    new Thread(() -> {
      try {
        org.json.JSONObject body = new org.json.JSONObject()
            .put("from", me).put("to", from).put("type", "decline").put("room", room);
        post(context, body);
      } catch (Exception ignored) {
      } finally {
        pending.finish();
      }
    }).start();
  }
}
