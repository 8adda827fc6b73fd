package com.melteren.isp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("digisat://update"));
  private final ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
  /**
   * Signature the app is given; only an archive that reports the same signature is installed.
   */
  private final Signature ours = new Signature("0a0b0c");
  private ActivityController<UpdateActivity> controller;

  @Before
  public void openFromPortalLink() {
    // Gives the installed app the ours signature, for the screen to compare against.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
        new Signature[] {ours};
    // setup() already enqueues the first download, so each test starts with request 0.
    controller = Robolectric.buildActivity(UpdateActivity.class, link).setup();
  }

  private ShadowDownloadManager.ShadowRequest request(long id) {
    return shadowOf(downloads.getRequest(id));
  }

  private File target() {
    return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Orbitel-update.apk");
  }

  private void downloadedApkSignedBy(Signature signature) {
    PackageInfo apk = new PackageInfo();
    apk.signatures = new Signature[] {signature};
    // Without this call the package manager reports no archive info for the file, and the screen
    // treats the file as unreadable.
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(target().getPath(), apk);
  }

  private void poll(int status) {
    // The newest request is the one the screen polls after any retry, and 500 ms of looper time
    // lets its next status check run.
    request(downloads.getRequestCount() - 1).setStatus(status);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  private View view(int index) {
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    // Children of the layout root by position: 1 is the progress bar, 2 the status text and 3 the
    // retry button.
    return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
  }

  private void assertFailureShown() {
    assertTrue(((TextView) view(2)).getText().toString().startsWith("Download failed"));
    assertEquals(View.VISIBLE, view(3).getVisibility());
    // No installer intent may have been started.
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
  }

  @Test
  public void portalLinkDownloadsAndInstallsAnApkSignedLikeTheApp() {
    assertEquals(UpdateActivity.class.getName(),
        app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    assertEquals(1, downloads.getRequestCount());
    // One request is made, to the APK URL with a t query value, saved to target().
    assertTrue(request(0).getUri().toString().startsWith("https://isp.orbitel.example/app/orbitel.apk?t="));
    assertEquals(target(), new File(request(0).getDestination().getPath()));

    downloadedApkSignedBy(ours);
    poll(DownloadManager.STATUS_SUCCESSFUL);
    Intent installer = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The installer gets the content URI of download 0 with the APK MIME type, and the screen then
    // finishes.
    assertEquals("content://downloads/all_downloads/0", installer.getDataString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void progressIsShownOnceTheSizeIsKnown() {
    ProgressBar bar = (ProgressBar) view(1);
    poll(DownloadManager.STATUS_RUNNING);
    // The bar stays indeterminate while the total size is unknown. Once it is known, 3,000,000 of
    // 12,000,000 bytes shows as 25.
    assertTrue(bar.isIndeterminate());
    request(0).setTotalSize(12_000_000);
    request(0).setBytesSoFar(3_000_000);
    poll(DownloadManager.STATUS_RUNNING);
    assertFalse(bar.isIndeterminate());
    assertEquals(25, bar.getProgress());
  }

  @Test
  public void failedOrVanishedDownloadOffersARetryThatDownloadsAgain() {
    poll(DownloadManager.STATUS_FAILED);
    assertFailureShown();
    view(3).performClick();
    // Retry enqueues a second request, id 1, and hides the button.
    assertEquals(2, downloads.getRequestCount());
    assertEquals(View.GONE, view(3).getVisibility());

    // Removing download 1 makes it vanish from the manager, and the next check reports a failure
    // just as a failed status does.
    app.getSystemService(DownloadManager.class).remove(1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertFailureShown();
  }

  @Test
  public void apkUnreadableOrSignedOtherwiseIsNotInstalled() {
    // Success without any archive info counts as a failure.
    poll(DownloadManager.STATUS_SUCCESSFUL);
    assertFailureShown();

    view(3).performClick();
    // A readable archive signed with another signature is refused in the same way.
    downloadedApkSignedBy(new Signature("0d0e0f"));
    poll(DownloadManager.STATUS_SUCCESSFUL);
    assertFailureShown();
  }

  @Test
  public void recreatedScreenPollsTheSameDownload() {
    // Recreation enqueues nothing new; the recreated screen keeps polling download 0 and installs
    // from it.
    controller.recreate();
    assertEquals(1, downloads.getRequestCount());
    downloadedApkSignedBy(ours);
    poll(DownloadManager.STATUS_SUCCESSFUL);
    assertEquals("content://downloads/all_downloads/0",
        shadowOf(controller.get()).getNextStartedActivity().getDataString());
  }
}
