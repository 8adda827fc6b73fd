package com.melteren.isp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Custom LauncherActivity that adds the app version as an apk= query
 * parameter, requests POST_NOTIFICATIONS at runtime on Android 13+, asks once
 * for a battery-optimization exemption, and passes the FCM registration token
 * to the portal as a URL fragment (<code>#fcm=&lt;token&gt;</code>).
 *
 * Launch gating: while no token is cached, the TWA launch is held until
 * FirebaseMessaging.getToken() completes or TOKEN_WAIT_MS elapses, whichever
 * comes first. Once a token is cached, the TWA opens immediately.
 */
public class DigiSatLauncherActivity extends LauncherActivity {

  // Only launch URLs on this host get the apk query and the fcm fragment.
  private static final String HOST = "portal.example";

  // Request code for the POST_NOTIFICATIONS runtime prompt. The KEY_* flags
  // in the shared "digisat" prefs file make each prompt one-shot.
  private static final int PERMISSION_REQUEST = 7;
  // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS result
  private static final int BATTERY_REQUEST = 8;
  private static final String KEY_ASKED = "notification_permission_asked";
  private static final String KEY_BATTERY_ASKED = "battery_optimization_asked";

  static final String PREFS     = "digisat";
  static final String KEY_TOKEN = "fcm_token";

  /** Max time we'll wait for a fresh FCM token before opening the TWA. */
  private static final long TOKEN_WAIT_MS = 4000L;

  private boolean launched;

  private SharedPreferences prefs() {
    return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Called on launch. Holds the TWA back while a permission prompt or the
   * battery settings screen is shown, or while no FCM token is cached yet;
   * otherwise lets LauncherActivity open the TWA right away.
   */
  @Override
  protected boolean shouldLaunchImmediately() {
    // Clear any notifications still showing once the app is opened.
    NotificationManagerCompat.from(this).cancelAll();
    // Only prompt if the user hasn't already been asked.
    if (needsPermissionPrompt()) {
      // Flag as asked before showing the prompt.
      prefs().edit().putBoolean(KEY_ASKED, true).apply();
      // Because the flag is stored first, a dismissed or interrupted prompt is never shown again.
      requestPermissions(
          new String[] { Manifest.permission.POST_NOTIFICATIONS },
          PERMISSION_REQUEST);
      // Don't let super.onCreate() launch the TWA yet — onRequestPermissionsResult()
      // will re-enter the launch path once the user has responded.
      return false;
    }

    // Ask once for a battery-optimization exemption.
    if (requestBatteryExemption()) {
      return false;
    }

    // Without a cached FCM token, wait (bounded by TOKEN_WAIT_MS) for one
    // before launching.
    if (prefs().getString(KEY_TOKEN, null) == null) {
      fetchTokenThenLaunch();
      return false;
    }

    // Set here too, so a late callback from an earlier path cannot launch a second TWA.
    launched = true;
    return true;
  }

  /**
   * Asks once per install (tracked via KEY_BATTERY_ASKED) for an exemption
   * from battery optimizations.
   *
   * Returns true if we launched the settings intent (caller must stop TWA launch
   * until the user returns and onActivityResult fires).
   */
  private boolean requestBatteryExemption() {
    // Only Android 6.0+ supports ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

    if (prefs().getBoolean(KEY_BATTERY_ASKED, false)) return false;

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // A missing PowerManager is treated like an existing exemption, and no request is made.
    if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) {
      // Already exempted — nothing to do.
      return false;
    }

    // Mark asked before the intent fires.
    prefs().edit().putBoolean(KEY_BATTERY_ASKED, true).apply();

    Intent i = new Intent(
        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + getPackageName()));
    try {
      startActivityForResult(i, BATTERY_REQUEST);
      return true; // hold launch until user returns
    } catch (ActivityNotFoundException | SecurityException ignored) {
      // Settings screen unavailable — continue without it.
      return false;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // resultCode is not checked: the launch continues whether the exemption was granted or
    // declined.
    if (requestCode == BATTERY_REQUEST) {
      // User returned from the system dialog — continue the normal launch path.
      continueLaunch();
    }
  }

  /** Shared launch continuation used by both permission flows. */
  private void continueLaunch() {
    // Re-checked here because onNewToken may have stored a token while a prompt or settings screen
    // was open.
    if (prefs().getString(KEY_TOKEN, null) == null) {
      fetchTokenThenLaunch();
    } else {
      launchOnce();
    }
  }

  /** Returns true if we should fire the runtime prompt now. */
  private boolean needsPermissionPrompt() {
    // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
    // ask.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
    if (checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    // Only ask once.
    if (prefs().getBoolean(KEY_ASKED, false)) return false;
    return true;
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Other request codes are left to the superclass and do not continue the launch.
    if (requestCode != PERMISSION_REQUEST) return;
    // POST_NOTIFICATIONS is now resolved. Next, prompt for battery
    // optimization exemption.
    if (requestBatteryExemption()) {
      // The settings intent is now in flight. onActivityResult() will fire
      // continueLaunch() once the user returns from the system screen.
      return;
    }
    // Battery exemption already granted/skipped — proceed normally.
    continueLaunch();
  }

  // ────────────────────────────────────────────────────────────────
  // FCM token seeding
  // ────────────────────────────────────────────────────────────────

  /**
   * Fetch the FCM token and cache it, but always hand control back to
   * LauncherActivity after at most TOKEN_WAIT_MS so we never leave the user
   * staring at the splash on a dead network.
   */
  private void fetchTokenThenLaunch() {
    Handler main = new Handler(Looper.getMainLooper());
    // Timeout path: whichever of this callback and the token listener fires first opens the TWA,
    // and launchOnce() turns the later one into a no-op. The delayed post is not cancelled, so it
    // still runs after a fast token.
    main.postDelayed(this::launchOnce, TOKEN_WAIT_MS);

    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (task.isSuccessful() && task.getResult() != null) {
        // A failed or null result leaves the cache empty. The launch still goes ahead, just
        // without the fcm fragment.
        prefs().edit().putString(KEY_TOKEN, task.getResult()).apply();
      }
      launchOnce();
    });
  }

  /** Idempotent launch — safe to call from multiple callbacks. */
  private void launchOnce() {
    // The launched flag lets the timeout, the token listener and the permission flows all call
    // this. isFinishing() stops a launch from an activity that is already closing.
    if (launched || isFinishing()) return;
    launched = true;
    launchTwa();
  }

  /**
   * For URLs on HOST, rebuilds the launch URL: keeps the existing query
   * parameters except apk, adds <code>?apk=&lt;versionCode&gt;</code>, and
   * puts the cached FCM registration id in the <strong>fragment</strong>
   * (<code>#fcm=&lt;token&gt;</code>). Fragments are not sent to the server.
   */
  @Override
  protected Uri getLaunchingUrl() {
    Uri base = super.getLaunchingUrl();
    // A null URL or any other host is returned untouched, with no apk and no token.
    if (base == null || !HOST.equals(base.getHost())) return base;

    // Drops the incoming query and fragment so both are rebuilt below; otherwise a stale apk value
    // or fcm fragment would carry over.
    Uri.Builder b = base.buildUpon().clearQuery().fragment(null);

    // Preserve any caller-supplied query params except apk=, which is set below.
    for (String name : base.getQueryParameterNames()) {
      // Skipped so apk appears once, with the current value: ?x=1&apk=3 becomes ?x=1&apk=9.
      if ("apk".equals(name)) continue;
      for (String value : base.getQueryParameters(name)) {
        b.appendQueryParameter(name, value);
      }
    }

    b.appendQueryParameter("apk", String.valueOf(BuildConfig.VERSION_CODE));

    String token = prefs().getString(KEY_TOKEN, null);
    if (token != null) {
      // Uri.encode escapes the token, and encodedFragment keeps that escaping from being applied a
      // second time.
      b.encodedFragment("fcm=" + Uri.encode(token));
    }

    return b.build();
  }
}
