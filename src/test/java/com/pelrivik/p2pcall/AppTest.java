/*
 * Checks MainActivity startup, back-button handling and link and share intents. The Web helper
 * plays the web app's side, adding listeners and reading the last message sent to the WebView.
 */
package com.pelrivik.p2pcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void startsWithBridgePosterAndStandby() {
    Context ctx = RuntimeEnvironment.getApplication();
    // Standby is switched on before launch, so the launch itself must start StandbyService, as the
    // last assertion checks.
    ctx.getSharedPreferences("p2pcall", Context.MODE_PRIVATE).edit().putBoolean("standby", true).apply();
    MainActivity a = Web.launch().get();

    assertEquals(Lifecycle.State.RESUMED, a.getLifecycle().getCurrentState());
    assertNotNull(a.getBridge().getPlugin("CallBridge"));
    // The WebChromeClient's default video poster must be a 1x1 bitmap.
    Bitmap poster = shadowOf(a.getBridge().getWebView()).getWebChromeClient().getDefaultVideoPoster();
    assertEquals(1, poster.getWidth());
    assertEquals(1, poster.getHeight());
    // MainActivity sets this static flag while it is resumed, and the call tests rely on it.
    assertTrue(MainActivity.inForeground);
    assertEquals(StandbyService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void backGoesToWebAppWhenItListens() throws Exception {
    MainActivity a = Web.launch().get();
    // With no "back" listener, CallBridge.onBack returns false, so the task moves to the back
    // instead of the activity finishing.
    a.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(a).isTaskMovedToBack());

    a = Web.launch().get();
    // Once the web app listens, the back press goes to it as an event with callbackId "back", and
    // the activity neither moves back nor finishes.
    Web.listen(a, "back");
    a.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("back", Web.last(a).getString("callbackId"));
    assertFalse(shadowOf(a).isTaskMovedToBack());
    assertFalse(a.isFinishing());
  }

  @Test
  public void linkIsKeptUntilWebAppListens() throws Exception {
    MainActivity a = Web.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.pelrivik.p2pcall://room/42"))).get();
    // The link data is removed from the activity's intent, yet the event is kept and only
    // delivered once a "link" listener is added.
    assertNull(a.getIntent().getData());
    Web.listen(a, "link");
    assertEquals("com.pelrivik.p2pcall://room/42", Web.last(a).getJSObject("data").getString("url"));
  }

  @Test
  public void shareTextWithSubjectFirst() throws Exception {
    ActivityController<MainActivity> c = Web.launch();
    Web.listen(c.get(), "share");
    // The subject is put before the text on its own line ("judul\nisi"). When the text already
    // begins with the subject, as in the second intent, the text is sent unchanged.
    c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "isi").putExtra(Intent.EXTRA_SUBJECT, "judul"));
    assertEquals("judul\nisi", Web.last(c.get()).getJSObject("data").getString("text"));

    c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "judul: isi").putExtra(Intent.EXTRA_SUBJECT, "judul"));
    assertEquals("judul: isi", Web.last(c.get()).getJSObject("data").getString("text"));
  }
}
