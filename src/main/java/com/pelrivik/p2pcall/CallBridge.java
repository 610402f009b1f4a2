package com.pelrivik.p2pcall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Jembatan antara sisi native dan app web. Kejadian native (tombol
 * kembali, tautan/berbagi, aksi notifikasi, token push) dikirim sebagai
 * event; kejadian sebelum app web mendengarkan (mulai dingin) disimpan
 * sampai ia mendengarkan. App web memakai metode di bawah untuk identitas,
 * token, kotak masuk, layanan panggilan dan siaga.
 */
@CapacitorPlugin(name = "CallBridge")
public class CallBridge extends Plugin {

  /** Plugin yang dimuat bridge terakhir; null bila Activity belum ada. */
  private static volatile CallBridge instance;

  @Override
  public void load() { instance = this; }

  @Override
  protected void handleOnDestroy() { if (instance == this) instance = null; }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences("p2pcall", Context.MODE_PRIVATE);
  }

  private static void emit(String event, JSObject data, boolean running) {
    CallBridge b = instance;
    if (b != null) b.notifyListeners(event, data, !running);
  }

  /** True bila app web menangani tombol kembali. */
  static boolean onBack() {
    CallBridge b = instance;
    if (b == null || !b.hasListeners("back")) return false;
    b.notifyListeners("back", new JSObject());
    return true;
  }

  /** Tautan/berbagi dari luar: event `kind` dengan { key: value }. */
  static void onExternal(String kind, String key, String value, boolean running) {
    emit(kind, new JSObject().put(key, value), running);
  }

  /** Aksi notifikasi (incoming/answer/chat/hangup) sebagai event bernama aksinya. */
  static void onCallIntent(Intent i, boolean running) {
    JSObject d = new JSObject();
    d.put("room", i.getStringExtra("room"));
    d.put("from", i.getStringExtra("from"));
    d.put("video", "1".equals(i.getStringExtra("video")));
    emit(i.getStringExtra(CallMessagingService.EXTRA_ACTION), d, running);
  }

  /** Token baru: event sekarang; bila app web belum ada, ia memintanya lewat getToken. */
  static void onToken(String token) {
    emit("token", new JSObject().put("token", token), true);
  }

  /** Identitas untuk sinyal (myId, dev, secret). */
  @PluginMethod
  public void setIdentity(PluginCall call) {
    prefs().edit().putString("myId", call.getString("myId"))
        .putString("dev", call.getString("dev"))
        .putString("secret", call.getString("secret")).apply();
    call.resolve();
  }

  @PluginMethod
  public void getToken(PluginCall call) {
    call.resolve(new JSObject().put("token", prefs().getString("token", null)));
  }

  /** Pesan dan catatan panggilan yang menunggu; sesudahnya antrean kosong. */
  @PluginMethod
  public void takeInbox(PluginCall call) {
    call.resolve(new JSObject().put("items", ChatInbox.take(getContext())));
  }

  /** Ruang obrolan dibuka: notifikasi pengirimnya dihapus. */
  @PluginMethod
  public void clearChat(PluginCall call) {
    ChatInbox.clear(getContext(), call.getString("from"));
    call.resolve();
  }

  @PluginMethod
  public void startCall(PluginCall call) {
    ContextCompat.startForegroundService(getContext(), new Intent(getContext(), CallService.class)
        .putExtra("name", call.getString("name"))
        .putExtra("video", call.getBoolean("video", false)));
    call.resolve();
  }

  @PluginMethod
  public void endCall(PluginCall call) {
    getContext().stopService(new Intent(getContext(), CallService.class));
    call.resolve();
  }

  /** Setelan siaga, lalu layanan siaga disesuaikan. */
  @PluginMethod
  public void setStandby(PluginCall call) {
    prefs().edit().putBoolean("standby", call.getBoolean("on", false)).apply();
    StandbyService.sync(getContext());
    call.resolve();
  }
}
