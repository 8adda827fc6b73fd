package com.melteren.isp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Native FCM consumer + token cache + native Android notification UI.
 *
 * <p>Data payload keys read here:</p>
 * <pre>
 *   title, body, url, tag, kind, ref, badge
 * </pre>
 *
 * <h3>Visual style</h3>
 * Small notification icon, primary brand colour accent, large launcher logo,
 * BigTextStyle body, message category.
 */
public class DigiSatMessagingService extends FirebaseMessagingService {

  /**
   * Must match the launcher activity's HOST; otherwise a clicked link gets no apk parameter or fcm
   * fragment.
   */
  private static final String ORIGIN = "https://portal.example";

  static final String CHANNEL_ID = "digisat_alerts";

  @Override
  public void onNewToken(@NonNull String token) {
    // Store so the launcher activity can attach it to the next launch URL.
    getSharedPreferences(DigiSatLauncherActivity.PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(DigiSatLauncherActivity.KEY_TOKEN, token)
        .apply();
  }

  @Override
  public void onMessageReceived(@NonNull RemoteMessage msg) {
    Map<String,String> d = msg.getData();

    String title = valueOr(d.get("title"), getString(R.string.appName));
    String body  = valueOr(d.get("body"), "");
    // Only a path starting with "/" is kept. Anything else, such as a full https link, becomes
    // /dashboard, so a click always stays on ORIGIN.
    String url   = valueOr(d.get("url"),  "/dashboard");
    String tag   = valueOr(d.get("tag"),  "digisat");
    // An empty kind still adds notif with an empty value.
    String kind  = valueOr(d.get("kind"), "");
    String ref   = d.get("ref");

    // The click target: the portal page, opened through the launcher activity.
    Uri.Builder link = Uri.parse(ORIGIN + (url.startsWith("/") ? url : "/dashboard")).buildUpon()
        .appendQueryParameter("notif", kind);
    // ref is added only when present and non-empty.
    if (ref != null && !ref.isEmpty()) link.appendQueryParameter("ref", ref);
    Uri portal = link.build();

    Intent view = new Intent(Intent.ACTION_VIEW, portal, this, DigiSatLauncherActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Immutable PendingIntent with a distinct request code per tag, so each
    // tag keeps its own click target.
    PendingIntent pi = PendingIntent.getActivity(
        this,
        tag.hashCode(),
        view,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    ensureChannel();

    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification_icon)
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
        .setColor(ContextCompat.getColor(this, R.color.primary))
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setAutoCancel(true)
        .setContentIntent(pi);

    // A missing or non-numeric badge parses to 0 and sets no count; "3" sets 3.
    int badge = parseInt(d.get("badge"));
    if (badge > 0) b.setNumber(badge);

    // Guard against POST_NOTIFICATIONS being denied on Android 13+.
    NotificationManagerCompat nm = NotificationManagerCompat.from(this);
    // When notifications are disabled, the message is dropped without being posted.
    if (!nm.areNotificationsEnabled()) return;
    try {
      // The fixed id 1 plus the tag means a new message with the same tag replaces the previous
      // one, while different tags stack.
      nm.notify(tag, 1, b.build());
    } catch (SecurityException se) {
      // Safe to swallow — the OS just refused the notification.
    }
  }

  /**
   * Creates the notification channel on first use (Android 8.0+).
   */
  private void ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    // Returns early once the channel exists, so later changes to the values below only reach
    // installs that have not created it yet.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

    NotificationChannel ch = new NotificationChannel(
        CHANNEL_ID,
        "Payments & messages",
        NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("Customer payments, top-ups and portal messages");
    ch.setShowBadge(true);
    ch.enableVibration(true);
    nm.createNotificationChannel(ch);
  }

  /**
   * Null and empty input both give the fallback.
   */
  private static String valueOr(String s, String fallback) {
    return (s == null || s.isEmpty()) ? fallback : s;
  }

  private static int parseInt(String s) {
    if (s == null) return 0;
    try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
  }
}
