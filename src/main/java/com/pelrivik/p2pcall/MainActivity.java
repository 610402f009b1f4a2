package com.pelrivik.p2pcall;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /**
   * Apakah app sedang di depan. Bila ya, pesan dan panggilan FCM tidak
   * perlu dijadikan notifikasi.
   */
  static volatile boolean inForeground = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugin didaftarkan SEBELUM super.onCreate.
    registerPlugin(CallBridge.class);
    super.onCreate(savedInstanceState);
    // Poster video bawaan diganti bitmap kosong 1x1.
    getBridge().getWebView().setWebChromeClient(new com.getcapacitor.BridgeWebChromeClient(getBridge()) {
      @Override public android.graphics.Bitmap getDefaultVideoPoster() {
        return android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
      }
    });

    // Tombol kembali → CallBridge mendapat kesempatan pertama; kalau tidak
    // ditangani, app dipindah ke belakang alih-alih Activity ditutup.
    getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (!CallBridge.onBack()) moveTaskToBack(true);
      }
    });
    handleCallIntent(getIntent(), false);
    // Sinkronkan layanan siaga.
    StandbyService.sync(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // BridgeActivity juga memanggil ini di dalam onCreate (mulai dingin).
    handleCallIntent(intent, getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED));
  }

  // Saat Activity dihancurkan, dering yang mungkin masih berbunyi
  // berhenti dan layanan panggilan ikut berakhir.
  @Override
  public void onDestroy() {
    Ringer.stop();
    stopService(new Intent(this, CallService.class));
    super.onDestroy();
  }

  // Flag di depan/belakang mengikuti lifecycle Activity.
  @Override
  public void onResume() { super.onResume(); inForeground = true; }
  @Override
  public void onPause() { inForeground = false; super.onPause(); }

  /**
   * Buka lewat "Kirim ke" / tautan → teruskan ke CallBridge, lalu
   * selesaikan intent VIEW/SEND-nya (kalau tidak, `getIntent()` akan
   * membawanya lagi saat aplikasi di-resume). Aksi dari notifikasi
   * diteruskan hanya bila nonce-nya sahih.
   */
  private void handleCallIntent(Intent intent, boolean running) {
    if (intent == null) return;
    String action = intent.getAction();

    if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
      CallBridge.onExternal("link", "url", intent.getData().toString(), running);
      // Jangan biarkan getIntent() membawa tautan yang sama lagi.
      setIntent(new Intent(this, MainActivity.class));
      return;
    }
    if (Intent.ACTION_SEND.equals(action)) {
      String text = intent.getStringExtra(Intent.EXTRA_TEXT);
      String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
      if (text != null) {
        // Gabungkan EXTRA_SUBJECT bila belum termuat di teks.
        if (subject != null && !text.contains(subject)) text = subject + "\n" + text;
        CallBridge.onExternal("share", "text", text, running);
      }
      setIntent(new Intent(this, MainActivity.class));
      return;
    }

    // Aksi dari notifikasi kita.
    String act = intent.getStringExtra(CallMessagingService.EXTRA_ACTION);
    if (act == null) return;
    if (!CallMessagingService.trusted(this, intent)) {
      // Aksi tanpa nonce sahih = bukan dari notifikasi kita. Buang, jangan
      // biarkan dia hidup sebagai extra yang kelak diproses ulang.
      intent.removeExtra(CallMessagingService.EXTRA_ACTION);
      return;
    }

    // Selain chat, aksi panggilan tampil di atas layar kunci dan
    // menyalakan layar.
    if (!"chat".equals(act)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (km != null) km.requestDismissKeyguard(this, null);
      } else {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
          | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      }
    }
    // Mengangkat dari notifikasi: bunyi dan notifikasinya berhenti.
    if ("answer".equals(act)) {
      NotificationManagerCompat.from(this).cancel(CallMessagingService.notifId(intent.getStringExtra("room")));
      Ringer.stop(intent.getStringExtra("room"));
      // Panggilan terangkat, bukan tak terjawab — hapus catatannya.
      CallMessagingService.take(intent.getStringExtra("room"));
    }
    CallBridge.onCallIntent(intent, running);
    // Jangan biarkan getIntent() membawa aksi yang sama lagi saat aplikasi
    // di-resume.
    intent.removeExtra(CallMessagingService.EXTRA_ACTION);
  }
}
