package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for androidbrowserhelper's trusted-web-activity launcher and the browser behind it:
 * the registry serves only a version without shouldLaunchImmediately() and launchTwa(). Where a
 * browser would show the trusted web activity, launchTwa() starts a plain ACTION_VIEW of the URL.
 */
public class LauncherActivity extends Activity {
  private static final String METADATA_DEFAULT_URL =
      "android.support.customtabs.trusted.DEFAULT_URL";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (shouldLaunchImmediately()) launchTwa();
  }

  protected boolean shouldLaunchImmediately() {
    return true;
  }

  protected void launchTwa() {
    startActivity(new Intent(Intent.ACTION_VIEW, getLaunchingUrl()));
  }

  /** The launching intent's data, else the manifest's DEFAULT_URL meta-data. */
  protected Uri getLaunchingUrl() {
    Uri data = getIntent().getData();
    if (data != null) return data;
    try {
      ActivityInfo info = getPackageManager()
          .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
      String url = info.metaData == null ? null : info.metaData.getString(METADATA_DEFAULT_URL);
      return url == null ? null : Uri.parse(url);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
