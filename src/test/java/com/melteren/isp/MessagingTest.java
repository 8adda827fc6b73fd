/*
 * Feeds data messages and new tokens to the messaging service, then checks the notifications it
 * posts and the URLs they lead to. receive() builds a message from key/value pairs and returns the
 * first active notification. tap() recovers the intent behind a notification's content. Launches
 * go through LauncherTest's helpers, and createService clears both launch prompts so that a launch
 * opens a URL at once.
 */
package com.melteren.isp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private DigiSatMessagingService service;

  @Before
  public void createService() {
    // Clearing both prompts lets a tapped notification launch straight to its URL.
    LauncherTest.allowLaunchAtOnce(app);
    service = Robolectric.buildService(DigiSatMessagingService.class).create().get();
  }

  private Notification receive(String... keysAndValues) {
    RemoteMessage.Builder message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com");
    // Arguments are taken in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
    service.onMessageReceived(message.build());
    // Returns null when nothing was posted, otherwise the first active notification.
    return shadowOf(nm).size() == 0 ? null : shadowOf(nm).getActiveNotifications()[0].getNotification();
  }

  private static Intent tap(Notification n) {
    // The content PendingIntent keeps the Intent it was made from, which is what a tap would
    // start.
    return shadowOf(n.contentIntent).getSavedIntent();
  }

  @Test
  public void serviceIsFoundForMessagingEvents() {
    List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
        new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
    assertEquals(DigiSatMessagingService.class.getName(), found.get(0).serviceInfo.name);
  }

  @Test
  public void newTokenRidesOnTheNextLaunch() {
    service.onNewToken("t1");
    // The token is cached under the preference file and key that the launcher reads on its next
    // launch.
    assertEquals("t1", app.getSharedPreferences("digisat", 0).getString("fcm_token", null));
    assertEquals(List.of("https://portal.example/?apk=9#fcm=t1"),
        LauncherTest.opened(LauncherTest.launchFromHome()));
  }

  @Test
  public void dataMessageBecomesANotificationThatOpensThePortal() {
    service.onNewToken("t1");
    Notification n = receive("title", "Bill paid", "body", "Thanks", "url", "/bills/7",
        "tag", "pay", "kind", "payment", "ref", "42", "badge", "3");
    assertEquals(DigiSatMessagingService.CHANNEL_ID, n.getChannelId());
    assertEquals("Bill paid", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Thanks", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(3, n.number);
    assertEquals("pay", shadowOf(nm).getActiveNotifications()[0].getTag());
    Intent tap = tap(n);
    assertEquals(DigiSatLauncherActivity.class.getName(), tap.getComponent().getClassName());
    // The relative url is resolved against the portal host, and kind and ref become the notif and
    // ref query parameters. apk and the token fragment are added only when the launcher opens the
    // URL.
    assertEquals("https://portal.example/bills/7?notif=payment&ref=42", tap.getDataString());
    assertEquals(List.of("https://portal.example/bills/7?notif=payment&ref=42&apk=9#fcm=t1"),
        LauncherTest.opened(LauncherTest.launch(tap)));
  }

  @Test
  public void missingValuesTakeTheirDefaults() {
    Notification n = receive("url", "https://evil.example/x", "badge", "many");
    assertEquals("DigiSat", n.extras.getString(Notification.EXTRA_TITLE));
    // A url on another host is replaced by /dashboard, and a missing kind leaves notif empty. A
    // missing title gives DigiSat, no ref parameter is added without ref, and a badge that is not
    // a number gives 0.
    assertEquals("https://portal.example/dashboard?notif=", tap(n).getDataString());
    assertEquals(0, n.number);
  }

  @Test
  public void sameTagReplacesAndAnotherTagStacks() {
    receive("tag", "a", "body", "one");
    receive("tag", "a", "body", "two");
    assertEquals(1, shadowOf(nm).size());
    // Notifications are posted under their tag with id 1, so the second message tagged a replaces
    // the first.
    assertEquals("two", shadowOf(nm).getNotification("a", 1).extras.getString(Notification.EXTRA_TEXT));
    receive("tag", "b");
    assertEquals(2, shadowOf(nm).size());
  }

  @Test
  public void nothingIsPostedWhileNotificationsAreOff() {
    shadowOf(nm).setNotificationsEnabled(false);
    // With notifications disabled nothing becomes active, so receive() returns null.
    assertNull(receive("title", "x"));
  }
}
