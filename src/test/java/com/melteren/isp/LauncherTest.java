/*
 * Drives the launcher activity under Robolectric and checks which URL it opens. That URL is the
 * portal's default URL or the intent's own URL, with apk=9 set and the cached messaging token
 * added as an escaped fcm fragment. readyToLaunch caches a token and clears both prompts, and each
 * test then undoes one condition. This checks that the notification prompt or the battery screen
 * holds the launch only once, that a launch without a token waits on Firebase, and that showing
 * notifications are cleared. The static helpers are shared with MessagingTest, and opened() drains
 * the activity's started-intent queue, so each call sees only intents started since the previous
 * call.
 */
package com.melteren.isp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Expected URL for a launch from home. The cases with a token append #fcm=... to it.
   */
  private final String portal = "https://portal.example/?apk=9";

  /** Notifications allowed and the battery exemption held, so no prompt holds the launch. */
  static void allowLaunchAtOnce(Application app) {
    // Granting the permission skips the notification prompt, and the battery exemption skips the
    // settings screen; tests that need either prompt undo one of these after this has run.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(app.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations(app.getPackageName(), true);
  }

  @Before
  public void readyToLaunch() {
    allowLaunchAtOnce(app);
    // The space and slash make the escaping visible: this token reaches the URL as a%20b%2Fc.
    prefs().edit().putString(DigiSatLauncherActivity.KEY_TOKEN, "a b/c").apply();
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences(DigiSatLauncherActivity.PREFS, Context.MODE_PRIVATE);
  }

  static DigiSatLauncherActivity launch(Intent intent) {
    // setup() takes the activity through create, start and resume, so its launch decision has
    // already run when the activity is returned.
    return Robolectric.buildActivity(DigiSatLauncherActivity.class, intent).setup().get();
  }

  static DigiSatLauncherActivity launchFromHome() {
    // The package's launch intent carries no data, so the URL comes from the activity's
    // default-URL meta-data, which gives portal.
    return launch(RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.melteren.isp"));
  }

  /** The URLs of the ACTION_VIEW intents the activity started, taken off its queue. */
  static List<String> opened(Activity activity) {
    List<String> urls = new ArrayList<>();
    // Pops started intents until the queue is empty. Intents with other actions, such as the
    // battery screen, are dropped unchecked, so a later call sees only newer starts.
    for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
      if (Intent.ACTION_VIEW.equals(i.getAction())) urls.add(String.valueOf(i.getData()));
    }
    return urls;
  }

  @Test
  public void opensPortalWithVersionAndEscapedCachedToken() {
    assertEquals(List.of(portal + "#fcm=a%20b%2Fc"), opened(launchFromHome()));
  }

  @Test
  public void notificationPromptIsAskedOnceAndHoldsTheLaunch() {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    DigiSatLauncherActivity first = launchFromHome();
    ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    assertEquals(List.of(), opened(first));

    // A denied answer still lets the launch go on; the prompt only delays it.
    first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(List.of(portal + "#fcm=a%20b%2Fc"), opened(first));

    DigiSatLauncherActivity second = launchFromHome();
    // The second launch does not ask again, although the permission is still denied, and it opens
    // its one URL at once.
    assertNull(shadowOf(second).getLastRequestedPermission());
    assertEquals(1, opened(second).size());
  }

  @Test
  public void batteryScreenIsAskedOnceAndTheLaunchGoesOnAfterIt() {
    shadowOf(app.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations(app.getPackageName(), false);
    DigiSatLauncherActivity first = launchFromHome();
    // Taking the settings intent off the queue here means the next opened() call sees only what is
    // started after it.
    Intent screen = shadowOf(first).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.getAction());
    assertEquals("package:com.melteren.isp", screen.getDataString());
    assertEquals(List.of(), opened(first));

    // Coming back with RESULT_CANCELED still resumes the launch, as the one URL opened next shows.
    shadowOf(first).receiveResult(screen, Activity.RESULT_CANCELED, null);
    assertEquals(1, opened(first).size());
    // Because opened() counts only VIEW intents, a size of 1 shows that this launch no longer
    // stops at the battery screen.
    assertEquals(1, opened(launchFromHome()).size());
  }

  @Test
  public void missingBatteryScreenLetsTheLaunchGoOnAtOnce() {
    shadowOf(app.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations(app.getPackageName(), false);
    // With activity checking on, starting an intent that nothing resolves fails. Only an https
    // browser is registered, so the battery screen has no handler while the portal URL still
    // resolves, and the launch must carry on past the failed start.
    shadowOf(app).checkActivities(true);
    ComponentName browser = new ComponentName("org.example.browser", "Browser");
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("https");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    assertEquals(1, opened(launchFromHome()).size());
  }

  @Test
  public void withoutTokenThePortalOpensOnceAfterTokenAndTimeout() throws Exception {
    // Removing the cached token and re-initialising Firebase makes the launcher wait on a token
    // request before it opens anything.
    prefs().edit().clear().apply();
    FirebaseApp.clearInstancesForTest();
    Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
    DigiSatLauncherActivity activity = launchFromHome();
    List<String> urls = opened(activity);
    // The token listener runs on the main looper; the 4 s timeout needs the clock moved.
    for (int i = 0; i < 150 && urls.isEmpty(); i++) {
      // Each round sleeps in real time so that work off the main thread can finish, then runs what
      // the main looper has queued. The loop stops at the first opened URL or after 150 rounds of
      // 100 ms.
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      urls = opened(activity);
    }
    // The URL carries no fcm fragment here.
    assertEquals(List.of(portal), urls);
    // Moving the clock past the 4 s timeout checks that the timeout, firing after the portal was
    // already opened, does not open it a second time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(List.of(), opened(activity));
  }

  @Test
  public void launchClearsShowingNotifications() {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    nm.notify(3, new Notification());
    launchFromHome();
    // The notification posted before the launch is gone afterwards.
    assertEquals(0, shadowOf(nm).size());
  }

  @Test
  public void launchingUrlRules() {
    // A URL on another host passes through unchanged, apk=3 included.
    assertEquals(List.of("https://other.example/x?apk=3"),
        opened(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x?apk=3")))));
    DigiSatLauncherActivity activity = launch(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://portal.example/pay?x=1&apk=3&y=2&x=4#fcm=old")));
    // On the portal host the old apk value is dropped and apk=9 is appended last. The other
    // parameters are grouped by name in first-seen order, so x=1&x=4 comes before y=2, and the old
    // fragment is replaced by the escaped token.
    assertEquals(List.of("https://portal.example/pay?x=1&x=4&y=2&apk=9#fcm=a%20b%2Fc"), opened(activity));
    prefs().edit().remove(DigiSatLauncherActivity.KEY_TOKEN).apply();
    // With the token removed, getLaunchingUrl() returns no fragment, so it reads the cached token
    // on each call rather than keeping the one from launch time.
    assertEquals("https://portal.example/pay?x=1&x=4&y=2&apk=9", activity.getLaunchingUrl().toString());

    ActivityInfo info = shadowOf(app.getPackageManager())
        .addActivityIfNotPresent(new ComponentName(app, DigiSatLauncherActivity.class));
    // With the meta-data gone and an intent that has no data, there is no URL at all, and
    // getLaunchingUrl() returns null.
    info.metaData = null;
    shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    assertNull(launch(new Intent()).getLaunchingUrl());
  }
}
