/*
 * Runs MainActivity under the Robolectric runner as a launcher rather than as a check. It drains
 * the main looper so the Capacitor bridge finishes setting up. It then prints the activity's
 * lifecycle state, the registered plugin names and the URL loaded in the WebView.
 */
package com.pelrivik.p2pcall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Peluncur aplikasi (bukan tes; `mvn -q -Pstart test`): Robolectric sebagai
 * host memberi paket WebView yang ditanyakan Capacitor, membawa MainActivity
 * lewat intent launcher sampai resumed, lalu mencetak yang tampil.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    // Robolectric reports no WebView package unless one is set, so this must happen before the
    // activity is built.
    ShadowWebView.setCurrentWebViewPackage(webView);

    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    // Runs tasks posted to the main thread, so the bridge and WebView are ready before they are
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    Bridge bridge = c.get().getBridge();
    // plugins is a private field of Bridge; if it is renamed, this throws NoSuchFieldException.
    java.lang.reflect.Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("MainActivity: " + c.get().getLifecycle().getCurrentState());
    System.out.println("plugin: " + ((java.util.Map<?, ?>) plugins.get(bridge)).keySet());
    System.out.println("URL: " + bridge.getWebView().getUrl());
  }
}
