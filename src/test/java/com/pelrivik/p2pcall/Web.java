package com.pelrivik.p2pcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Sisi app web dalam tes: memanggil metode CallBridge lewat MessageHandler
 * bridge (seperti pesan dari JS) dan membaca balasan yang sampai ke WebView.
 */
final class Web {

  static ActivityController<MainActivity> launch(Intent i) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Layar terkunci, seperti saat panggilan masuk (requestDismissKeyguard).
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    return Robolectric.buildActivity(MainActivity.class, i).setup();
  }

  static ActivityController<MainActivity> launch() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** Panggil metode plugin; callbackId = id. Balasan: lihat {@link #last}. */
  static void call(MainActivity a, String id, String method, JSObject options) throws Exception {
    MessageHandler h = (MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    a.getBridge().getPlugin("CallBridge").invoke(method, new PluginCall(h, "CallBridge", id, method, options));
  }

  /** App web mendengarkan event; balasannya ber-callbackId nama event itu. */
  static void listen(MainActivity a, String event) throws Exception {
    call(a, event, "addListener", new JSObject().put("eventName", event));
  }

  /** Pesan terakhir yang sampai ke WebView (window.Capacitor.fromNative). */
  static JSObject last(MainActivity a) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
    return js == null ? null : new JSObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
  }
}
