package com.melteren.isp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Starts the app in its host as a device would: `mvn -B -q test -Dtest=StartApp`. The home screen
 * sends the launcher intent; the user answers the notification prompt and comes back from the
 * battery screen; the URL the app then opens is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws InterruptedException {
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melteren.isp.firebaseinitprovider");
    Activity activity = LauncherTest.launchFromHome();
    ShadowActivity shadow = shadowOf(activity);
    for (int i = 0; i < 100; i++) {
      Intent next = shadow.getNextStartedActivity();
      if (next == null) {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      } else if (Intent.ACTION_VIEW.equals(next.getAction())) {
        System.out.println("Opened: " + next.getData());
        return;
      } else if (shadow.getLastRequestedPermission() != null
          && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
        System.out.println("Asked for notifications: allowed");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.POST_NOTIFICATIONS},
            new int[] {PackageManager.PERMISSION_GRANTED});
      } else {
        System.out.println("Shown: " + next.getAction() + "; the user goes back");
        shadow.receiveResult(next, Activity.RESULT_CANCELED, null);
      }
    }
    System.out.println("Nothing opened in 10 s");
  }
}
