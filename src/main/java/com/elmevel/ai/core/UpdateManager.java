/*
 * Checks for a newer launcher build and installs it. checkIsNewVersionApk fetches and parses the
 * XML version file on a worker thread and compares its versionCode with the installed package. It
 * then posts back to the main thread to show either the no-update dialog or the update dialog.
 * Confirm in that dialog starts a second worker that streams the APK into the cache directory,
 * posts progress, and hands the file to the system installer through a FileProvider URI. The
 * volatile cancelled flag links the dialog's dismiss listener to the download loop.
 */
package com.elmevel.ai.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.elmevel.ai.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Launcher self-update: reads the version file at {@link MainActivity#manualUpdateLink}, compares
 * its versionCode with the installed one and offers the newer APK for download and install.
 *
 * Version file: {@code <update><versionCode>2</versionCode><versionName>1.2</versionName>
 * <url>http://host/app.apk</url><notes>...</notes></update>}
 */
public final class UpdateManager {

    /**
     * Must match a FileProvider authority declared for the app with a path covering the cache
     * directory; otherwise getUriForFile throws and install does nothing.
     */
    private static final String AUTHORITY = "com.elmevel.ai.fileprovider";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Set when the update dialog goes away (Cancel, Back): a running download stops. */
    private volatile boolean cancelled;

    /** The version file's fields. */
    private static final class Remote {
        /**
         * Stays -1 when the file has no versionCode, and -1 never exceeds an installed version
         * code, so such a file counts as no update.
         */
        long versionCode = -1;
        String versionName = "";
        /**
         * An empty url rejects the update even when the versionCode is higher.
         */
        String url = "";
        String notes = "";
    }

    /** @param context an Activity: the dialogs are shown on it. */
    public UpdateManager(@NonNull Context context) {
        this.context = context;
    }

    /** Fetches the version file off the main thread and shows the matching dialog. */
    public void checkIsNewVersionApk() {
        // Read once on the calling thread, so the worker uses the link as it stood when the check
        // began.
        String link = MainActivity.manualUpdateLink;
        new Thread(() -> {
            Remote remote = null;
            try {
                // An empty link, an unreachable server or a malformed file throws: no update.
                Remote r = fetch(link);
                // Both conditions are needed. Example: remote 5 against installed 4 with a url
                // offers the update, while remote 4, or an empty url, leads to the no-update
                // dialog.
                if (!r.url.isEmpty() && r.versionCode > PackageInfoCompat.getLongVersionCode(installed())) {
                    remote = r;
                }
            } catch (Exception ignored) {
            }
            // Copied into an effectively final local so that the main-thread lambda can capture
            // it.
            Remote newer = remote;
            main.post(() -> {
                Activity a = context instanceof Activity ? (Activity) context : null;
                // A non-Activity context skips this check. An Activity that finished during the
                // fetch gets no dialog, since showing one on a dead window throws.
                if (a != null && (a.isFinishing() || a.isDestroyed())) return;
                if (newer != null) showUpdateDialog(newer);
                else showNoUpdateDialog();
            });
        }).start();
    }

    private static Remote fetch(String link) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, null);
            Remote r = new Remote();
            // Tags are matched by name at any depth, and a repeated tag overwrites the earlier
            // value. Unknown tags, including the root update element, are skipped.
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                switch (p.getName()) {
                    // A non-numeric versionCode throws NumberFormatException, which the caller
                    // treats as no update.
                    case "versionCode": r.versionCode = Long.parseLong(p.nextText().trim()); break;
                    case "versionName": r.versionName = p.nextText().trim(); break;
                    case "url": r.url = p.nextText().trim(); break;
                    case "notes": r.notes = p.nextText().trim(); break;
                    default: break;
                }
            }
            return r;
        } finally {
            // Runs in finally so the connection is released even when parsing throws.
            conn.disconnect();
        }
    }

    private PackageInfo installed() throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    private void showNoUpdateDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.no_new_update_dialog, null);
        String name = "";
        try {
            // If the lookup fails the name stays empty, and the dialog shows the message with a
            // blank version.
            name = installed().versionName;
        } catch (Exception ignored) {
        }
        ((TextView) view.findViewById(R.id.titleTextNew)).setText(context.getString(R.string.latest_version, name));
        new AlertDialog.Builder(context)
                .setTitle(R.string.launcher_update)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showUpdateDialog(Remote r) {
        View view = LayoutInflater.from(context).inflate(R.layout.manual_update_dialog, null);
        // Falls back to the code; for example, an empty versionName with versionCode 7 shows "7".
        String name = r.versionName.isEmpty() ? String.valueOf(r.versionCode) : r.versionName;
        ((TextView) view.findViewById(R.id.titleTextNew)).setText(context.getString(R.string.latest_version, name));
        ((TextView) view.findViewById(R.id.content)).setText(r.notes);
        ProgressBar bar = view.findViewById(R.id.update_progress);
        TextView progressTv = view.findViewById(R.id.progressTv);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.launcher_update)
                .setView(view)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Any dismissal sets the flag, including the dismiss on the success path; that path has
        // already left the download loop by then.
        dialog.setOnDismissListener(d -> cancelled = true);
        dialog.show();
        // Set after show so that Confirm keeps the dialog open for the progress.
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.setOnClickListener(v -> {
            // Disabled so that a second press cannot start a parallel download into the same file.
            confirm.setEnabled(false);
            bar.setVisibility(View.VISIBLE);
            progressTv.setVisibility(View.VISIBLE);
            download(r.url, dialog, bar, progressTv, confirm);
        });
    }

    private void download(String url, AlertDialog dialog, ProgressBar bar, TextView progressTv, Button confirm) {
        // One fixed file name: each download truncates and overwrites the previous APK.
        File apk = new File(context.getCacheDir(), "launcher_update.apk");
        new Thread(() -> {
            boolean ok = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    // This is -1 when the server sends no length.
                    long total = conn.getContentLengthLong();
                    byte[] buf = new byte[8192];
                    long read = 0;
                    // The flag is checked after each read, so a dismissal drops the chunk just
                    // read and stops the transfer.
                    for (int len; (len = in.read(buf)) > 0 && !cancelled; ) {
                        out.write(buf, 0, len);
                        read += len;
                        // Example: 2,000,000 bytes in total with 500,000 read gives 25; with no
                        // length the bar stays at 0. The multiplication is done in long, so large
                        // files do not overflow.
                        int percent = total > 0 ? (int) (read * 100 / total) : 0;
                        // One post per chunk; percent is a new local on each pass, so each post
                        // shows its own chunk's value.
                        main.post(() -> {
                            bar.setProgress(percent);
                            progressTv.setText(percent + "%");
                        });
                    }
                    // A loop stopped by cancellation leaves ok false even though the stream itself
                    // did not fail.
                    ok = !cancelled;
                } finally {
                    conn.disconnect();
                }
            } catch (Exception ignored) {
            }
            boolean done = ok;
            main.post(() -> {
                // After a dismissal nothing more is shown, whatever the outcome.
                if (cancelled) return;
                if (done) {
                    dialog.dismiss();
                    install(apk);
                } else {
                    confirm.setEnabled(true); // a failed download can be retried
                }
            });
        }).start();
    }

    private void install(File apk) {
        try {
            Uri uri = FileProvider.getUriForFile(context, AUTHORITY, apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, APK_TYPE);
            // The read grant lets the installer open the content URI; NEW_TASK allows the start
            // from a non-Activity context.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception ignored) {
            // no installer, or no provider for the authority
        }
    }
}
