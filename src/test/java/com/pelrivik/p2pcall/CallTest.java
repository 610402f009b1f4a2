/*
 * Exercises incoming push messages end to end through CallMessagingService: call and chat
 * notifications, Ringer, decline and ack signals, bridge methods, CallService, and standby after
 * boot. Each test starts a local HTTP signal server on a free port and stores its URL under
 * "signalUrl". Every POST it receives becomes a line in signals, which signal() turns back into
 * JSON. setUp resets the static inForeground flag and Ringer, so each test starts in the
 * background with nothing ringing.
 */
package com.pelrivik.p2pcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.SignalServer;

/** Push FCM, notifikasi, dering, sinyal, dan layanan — dengan server sinyal pengganti di mesin ini. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

  /**
   * Filled by the server's handler and drained by the test. The blocking poll lets a test wait for
   * a POST that arrives asynchronously.
   */
  private final LinkedBlockingQueue<String> signals = new LinkedBlockingQueue<>();
  private SignalServer server;
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Port 0 makes the server pick a free port; url() then gives the loopback address the app is
    // pointed at.
    server = new SignalServer(0, signals::add);
    app.getSharedPreferences("p2pcall", Context.MODE_PRIVATE).edit().putString("signalUrl", server.url()).apply();
    MainActivity.inForeground = false;
    Ringer.stop();
  }

  @After
  public void tearDown() { server.stop(); }

  private static void push(String... kv) {
    // kv must alternate key and value; an odd count throws at kv[i + 1].
    RemoteMessage.Builder b = new RemoteMessage.Builder("x@fcm.googleapis.com");
    for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
    // Delivers the message straight to a freshly created service on the test thread, without any
    // messaging backend.
    Robolectric.setupService(CallMessagingService.class).onMessageReceived(b.build());
  }

  private static void incoming(String room) {
    // "video" is "1", which the bridge later reports as video true.
    push("type", "call", "room", room, "caller", "ali", "name", "Ali", "video", "1");
  }

  private Notification notification(int id) {
    // Returns null when no notification with that id is posted, which the assertNull checks rely
    // on.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  private PendingIntent action(String room, String extra) {
    // The call notification keeps its answer and decline PendingIntents in its extras under these
    // keys.
    return notification(CallMessagingService.notifId(room)).extras.getParcelable(extra);
  }

  private boolean ringing() {
    // Ringing is judged only by the vibrator; the ringtone is not checked.
    return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
  }

  private JSONObject signal(long ms) throws Exception {
    String line = signals.poll(ms, TimeUnit.MILLISECONDS);
    // Relay lines look like "to=… from=… type=… {json}". Cutting at the first '{' leaves the JSON
    // body, and a poll timeout gives null.
    return line == null ? null : new JSONObject(line.substring(line.indexOf('{')));
  }

  @Test
  public void incomingCallNotifiesAndRingsOnlyInBackground() {
    incoming("r1");
    Notification n = notification(CallMessagingService.notifId("r1"));
    assertEquals("calls_v2", n.getChannelId());
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT));
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT));
    assertNotNull(n.fullScreenIntent);
    // A stop for another room must leave "r1" ringing; only the matching room stops it.
    Ringer.stop("r2");
    assertTrue(ringing());
    Ringer.stop("r1");
    assertFalse(ringing());

    // With the app in the foreground, an incoming call neither posts a notification nor rings.
    MainActivity.inForeground = true;
    incoming("r3");
    assertNull(notification(CallMessagingService.notifId("r3")));
    assertFalse(ringing());
  }

  @Test
  public void answerNeedsTheNonce() throws Exception {
    incoming("r1");
    Intent answer = shadowOf(action("r1", Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
    ActivityController<MainActivity> c = Web.launch();
    Web.listen(c.get(), "answer");

    // A copy of the answer intent with a wrong nonce: the activity strips its action extra, no
    // event reaches the web app, and the ringing continues.
    Intent forged = new Intent(answer).putExtra(CallMessagingService.EXTRA_NONCE, "palsu");
    c.newIntent(forged);
    assertFalse(forged.hasExtra(CallMessagingService.EXTRA_ACTION));
    assertNull(Web.last(c.get()));
    assertTrue(ringing());

    // The genuine intent cancels the notification, stops the ring, and removes the pending call,
    // so take returns null. The answer event then carries the room, the caller and the video flag.
    c.newIntent(answer);
    assertNull(notification(CallMessagingService.notifId("r1")));
    assertFalse(ringing());
    assertNull(CallMessagingService.take("r1"));
    JSObject d = Web.last(c.get()).getJSObject("data");
    assertEquals("r1", d.getString("room"));
    assertEquals("ali", d.getString("from"));
    assertTrue(d.getBoolean("video"));
  }

  @Test
  public void declineRecordsAndSignalsCaller() throws Exception {
    MainActivity a = Web.launch().get();
    // The identity stored here reappears as from, dev and secret in the decline signal checked
    // below.
    Web.call(a, "id", "setIdentity", new JSObject().put("myId", "me").put("dev", "d1").put("secret", "s1"));
    // Launching the activity set the flag to true; clearing it lets the incoming call notify and
    // ring.
    MainActivity.inForeground = false;
    incoming("r1");
    action("r1", Notification.EXTRA_DECLINE_INTENT).send();
    // Idling the main looper lets the decline broadcast run before the assertions.
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(notification(CallMessagingService.notifId("r1")));
    assertFalse(ringing());
    assertEquals("declined", ChatInbox.take(app).getJSONObject(0).getString("status"));
    // Waits up to 5 s for the decline POST to reach the server.
    JSONObject s = signal(5000);
    assertEquals("decline", s.getString("type"));
    assertEquals("me", s.getString("from"));
    assertEquals("ali", s.getString("to"));
    assertEquals("r1", s.getString("room"));
    assertEquals("d1", s.getString("dev"));
    assertEquals("s1", s.getString("secret"));

    // Empty options store null values, which SharedPreferences treats as removals. With no
    // identity left, no decline signal arrives within 500 ms.
    Web.call(a, "id", "setIdentity", new JSObject());
    incoming("r2");
    action("r2", Notification.EXTRA_DECLINE_INTENT).send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(signal(500));
  }

  @Test
  public void cancelOnlyFromCallerMakesMissedCall() throws Exception {
    incoming("r1");
    // A cancel from someone other than the caller is ignored: the notification stays and the phone
    // keeps ringing.
    push("type", "cancel", "room", "r1", "caller", "budi");
    assertNotNull(notification(CallMessagingService.notifId("r1")));
    assertTrue(ringing());

    // The caller's own cancel clears the call, records it as missed, and posts a missed-call
    // notification with id "missed:ali".hashCode().
    push("type", "cancel", "room", "r1", "caller", "ali");
    assertNull(notification(CallMessagingService.notifId("r1")));
    assertFalse(ringing());
    assertEquals("missed", ChatInbox.take(app).getJSONObject(0).getString("status"));
    assertNotNull(notification("missed:ali".hashCode()));
  }

  @Test
  public void chatIsStoredNotifiedAndAcked() throws Exception {
    // myId is stored before the push so the ack sent for this message can be checked.
    app.getSharedPreferences("p2pcall", Context.MODE_PRIVATE).edit().putString("myId", "me").apply();
    push("type", "msg", "caller", "ali", "name", "Ali", "text", "halo", "mid", "m1");
    NotificationCompat.MessagingStyle style =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification(ChatInbox.notifId("ali")));
    assertEquals("halo", style.getMessages().get(0).getText().toString());
    JSONObject ack = signal(5000);
    assertEquals("ack", ack.getString("type"));
    assertEquals("d", ack.getString("s"));
    // The ack lists the received message id "m1" under mids.
    assertEquals("m1", ack.getJSONArray("mids").getString(0));

    // With q set to "1" the message is stored but not notified, so the inbox holds both messages.
    push("type", "msg", "caller", "budi", "text", "diam", "q", "1");
    assertNull(notification(ChatInbox.notifId("budi")));
    assertEquals(2, ChatInbox.take(app).length());
  }

  @Test
  public void tappingChatOpensItWithoutLockScreenFlags() throws Exception {
    push("type", "msg", "caller", "ali", "text", "halo");
    // Launches from the chat notification's tap intent while the keyguard is locked, as Web.launch
    // sets it. The chat event names the sender, and unlike calls the activity is not shown over
    // the lock screen.
    MainActivity a = Web.launch(shadowOf(notification(ChatInbox.notifId("ali")).contentIntent).getSavedIntent()).get();
    Web.listen(a, "chat");
    assertEquals("ali", Web.last(a).getJSObject("data").getString("from"));
    assertFalse(shadowOf(a).getShowWhenLocked());
  }

  @Test
  public void webAppTakesInboxOnceAndClearsNotification() throws Exception {
    push("type", "msg", "caller", "ali", "text", "halo");
    MainActivity a = Web.launch().get();
    // takeInbox drains the queue, so the second call returns an empty list.
    Web.call(a, "id", "takeInbox", new JSObject());
    assertEquals("halo", Web.last(a).getJSObject("data").getJSONArray("items").getJSONObject(0).getString("text"));
    Web.call(a, "id", "takeInbox", new JSObject());
    assertEquals(0, Web.last(a).getJSObject("data").getJSONArray("items").length());
    // clearChat removes the sender's chat notification.
    Web.call(a, "id", "clearChat", new JSObject().put("from", "ali"));
    assertNull(notification(ChatInbox.notifId("ali")));
  }

  @Test
  public void newTokenIsSavedAndSentToWebApp() throws Exception {
    CallMessagingService fcm = Robolectric.setupService(CallMessagingService.class);
    // The token arrives before any activity exists, so it is saved and later returned by getToken.
    fcm.onNewToken("t1");
    MainActivity a = Web.launch().get();
    Web.call(a, "id", "getToken", new JSObject());
    assertEquals("t1", Web.last(a).getJSObject("data").getString("token"));

    Web.listen(a, "token");
    // Once the web app listens, a new token is delivered at once as a "token" event.
    fcm.onNewToken("t2");
    assertEquals("t2", Web.last(a).getJSObject("data").getString("token"));
  }

  @Test
  public void ongoingCallServiceHangsUpThroughBridge() throws Exception {
    ActivityController<MainActivity> c = Web.launch();
    // Consumes the standby stop recorded during launch, so the last assertion sees the CallService
    // stop.
    shadowOf(app).getNextStoppedService(); // siaga dimatikan saat mulai
    Web.listen(c.get(), "hangup");
    Web.call(c.get(), "id", "startCall", new JSObject().put("name", "Ali").put("video", true));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(CallService.class.getName(), started.getComponent().getClassName());
    // Runs onStartCommand with the intent startCall sent, so the service posts its foreground
    // notification.
    CallService svc = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
    assertEquals(CallService.ID, shadowOf(svc).getLastForegroundNotificationId());
    Notification n = shadowOf(svc).getLastForegroundNotification();
    // The hang-up PendingIntent's intent, delivered to the activity, becomes a "hangup" event for
    // the web app.
    c.newIntent(shadowOf((PendingIntent) n.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT)).getSavedIntent());
    assertEquals("hangup", Web.last(c.get()).getString("callbackId"));

    // Removing the task makes the service stop itself, and destroying the activity also stops
    // CallService.
    svc.onTaskRemoved(null);
    assertTrue(shadowOf(svc).isStoppedBySelf());
    c.pause().stop().destroy();
    assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void bootRunsStandbyOnlyWhenOn() throws Exception {
    MainActivity a = Web.launch().get();
    Web.call(a, "id", "setStandby", new JSObject().put("on", true));
    // Clears earlier starts so the next started service must come from the boot broadcast.
    shadowOf(app).clearStartedServices();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(StandbyService.class.getName(), started.getComponent().getClassName());
    StandbyService svc = Robolectric.buildService(StandbyService.class, started).create().startCommand(0, 1).get();
    assertEquals(StandbyService.ID, shadowOf(svc).getLastForegroundNotificationId());

    // With standby off, the boot broadcast starts nothing, and a StandbyService stop is recorded
    // instead.
    Web.call(a, "id", "setStandby", new JSObject().put("on", false));
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(StandbyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
