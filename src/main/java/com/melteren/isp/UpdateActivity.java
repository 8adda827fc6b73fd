/*
 * Downloads an APK update with the system DownloadManager, shows its progress, and passes the
 * finished file to an installer only if it is signed like the running app. onCreate builds the
 * views, restores or enqueues a download, then starts a main-thread loop that queries that
 * download every 500 ms. Success leads to install; failure or a missing download leads to fail,
 * whose retry button enqueues a new download and restarts the loop. The download id is the shared
 * state and is saved across recreation, so a rotated activity keeps watching the same download
 * instead of starting another.
 */
package com.melteren.isp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class UpdateActivity extends Activity {
    private static final String APK_URL = "https://isp.orbitel.example/app/orbitel.apk";
    private static final String FILE_NAME = "Orbitel-update.apk";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String KEY_ID = "download_id";
    private static final long POLL_MS = 500L;

    /**
     * Bound to the main looper so poll runs on the UI thread and can update the views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DownloadManager downloads;
    private ProgressBar bar;
    private TextView status;
    private Button retry;
    /**
     * A negative id means nothing is enqueued, and poll returns at once in that case.
     */
    private long downloadId = -1L;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setFinishOnTouchOutside(false);
        downloads = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        setContentView(buildLayout());
        // A saved id is restored first, so the enqueue below runs only on a fresh start and
        // recreation never starts a second download.
        if (saved != null) downloadId = saved.getLong(KEY_ID, -1L);
        if (downloadId < 0) startDownload();
        poll();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putLong(KEY_ID, downloadId);
    }

    @Override
    protected void onDestroy() {
        // Drops pending poll callbacks so none run against this destroyed activity's views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private View buildLayout() {
        // Converts 24 dp to pixels; at density 2.0 this gives 48, so the bar's top margin is 24 px
        // and the status text's top padding is 16 px.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Updating Orbitel");
        title.setTextSize(20f);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Stays indeterminate until poll learns the total size.
        bar.setIndeterminate(true);
        bar.setMax(100);
        LinearLayout.LayoutParams barParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.topMargin = pad / 2;
        root.addView(bar, barParams);

        status = new TextView(this);
        status.setText("Downloading update…");
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, pad / 3, 0, 0);
        root.addView(status);

        retry = new Button(this);
        retry.setText("Try again");
        retry.setVisibility(View.GONE);
        // Resets the views to the downloading state, then enqueues a new download that replaces
        // downloadId before polling resumes.
        retry.setOnClickListener(v -> {
            retry.setVisibility(View.GONE);
            status.setText("Downloading update…");
            bar.setIndeterminate(true);
            startDownload();
            poll();
        });
        root.addView(retry);
        return root;
    }

    private File target() {
        return new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FILE_NAME);
    }

    private void startDownload() {
        File old = target();
        // Clears an earlier copy at the fixed destination name; if deletion fails now, it is
        // retried when the VM exits.
        if (old.exists() && !old.delete()) old.deleteOnExit();
        // The timestamp query parameter gives each request a distinct URL, so an HTTP cache cannot
        // answer it with an earlier copy.
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(APK_URL + "?t=" + System.currentTimeMillis()))
                .setMimeType(APK_MIME)
                .setTitle("Orbitel update")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, FILE_NAME);
        downloadId = downloads.enqueue(request);
    }

    private void poll() {
        if (downloadId < 0 || isFinishing()) return;
        boolean keepPolling = true;
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(downloadId))) {
            // A missing row, such as a download removed from the system list, is treated as a
            // failure.
            if (cursor == null || !cursor.moveToFirst()) {
                fail();
                keepPolling = false;
            } else {
                int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (state == DownloadManager.STATUS_SUCCESSFUL) {
                    install();
                    keepPolling = false;
                } else if (state == DownloadManager.STATUS_FAILED) {
                    fail();
                    keepPolling = false;
                } else {
                    long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    // The total size is not positive until the server reports it, which also
                    // prevents division by zero. The percentage is computed in long before the
                    // cast, e.g. 3,000,000 of 12,000,000 bytes gives 25.
                    if (total > 0) {
                        bar.setIndeterminate(false);
                        bar.setProgress((int) (soFar * 100 / total));
                    }
                }
            }
        }
        // Only pending, running or paused downloads reach here with keepPolling still true.
        if (keepPolling) handler.postDelayed(this::poll, POLL_MS);
    }

    private void fail() {
        bar.setIndeterminate(false);
        bar.setProgress(0);
        status.setText("Download failed. Check your internet and try again.");
        retry.setVisibility(View.VISIBLE);
    }

    private boolean signedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // An unreadable archive or one with no signatures is rejected.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) return false;
        try {
            PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same signatures in the same order, not just one shared
            // certificate.
            return self.signatures != null && Arrays.equals(self.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void install() {
        // Rejects a file not signed like this app before any installer sees it; fail then offers a
        // retry.
        if (!signedLikeThisApp(target())) {
            fail();
            return;
        }
        Uri uri;
        // From Android N, file URIs passed to other apps throw FileUriExposedException, so
        // DownloadManager's content URI is used there instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = downloads.getUriForDownloadedFile(downloadId);
        } else {
            uri = Uri.fromFile(target());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException ignored) {
            fail();
        }
    }
}
