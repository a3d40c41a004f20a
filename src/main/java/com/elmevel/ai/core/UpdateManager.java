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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * Version file (plain XML, every field a direct child of the root):
 * {@code <update><versionCode>2</versionCode><versionName>1.2</versionName>
 * <url>http://host/app.apk</url><notes>...</notes></update>}
 */
public final class UpdateManager {

    private static final String AUTHORITY = "com.elmevel.ai.fileprovider";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final String APK_NAME = "launcher_update.apk";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Set when the update dialog goes away; a running download stops and drops its file. */
    private volatile boolean cancelled;

    /** The remote version file's fields. */
    private static final class Remote {
        long versionCode = -1;
        String versionName = "";
        String url = "";
        String notes = "";
    }

    /** @param context an Activity: the dialogs are shown on it. */
    public UpdateManager(@NonNull Context context) {
        this.context = context;
    }

    /** Fetches the version file off the main thread and shows the matching dialog. */
    public void checkIsNewVersionApk() {
        String link = MainActivity.manualUpdateLink;
        new Thread(() -> {
            Remote remote = null;
            try {
                // An empty link (unrecognised device) throws here and ends like a failed fetch.
                remote = fetch(link);
            } catch (Exception ignored) {
            }
            Remote r = remote;
            main.post(() -> {
                if (!canShow()) return;
                if (r != null && r.versionCode > installedVersionCode()) showUpdateDialog(r);
                else showNoUpdateDialog();
            });
        }).start();
    }

    // ---------------- version file ----------------

    private static Remote fetch(String link) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            return parse(in);
        } finally {
            conn.disconnect();
        }
    }

    /** Returns null unless the file has a numeric versionCode and a url. */
    @Nullable
    private static Remote parse(InputStream in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        Remote r = new Remote();
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e != XmlPullParser.START_TAG) continue;
            switch (p.getName()) {
                case "versionCode": r.versionCode = Long.parseLong(p.nextText().trim()); break;
                case "versionName": r.versionName = p.nextText().trim(); break;
                case "url": r.url = p.nextText().trim(); break;
                case "notes": r.notes = p.nextText().trim(); break;
                default: break;
            }
        }
        return r.versionCode < 0 || r.url.isEmpty() ? null : r;
    }

    private long installedVersionCode() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(pi);
        } catch (Exception e) {
            // Unknown installed version: offer nothing rather than everything.
            return Long.MAX_VALUE;
        }
    }

    private String installedVersionName() {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------- dialogs ----------------

    private boolean canShow() {
        if (!(context instanceof Activity)) return true;
        Activity a = (Activity) context;
        return !a.isFinishing() && !a.isDestroyed();
    }

    private void showNoUpdateDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.no_new_update_dialog, null);
        ((TextView) view.findViewById(R.id.titleTextNew))
                .setText(context.getString(R.string.latest_version, installedVersionName()));
        new AlertDialog.Builder(context)
                .setTitle(R.string.launcher_update)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showUpdateDialog(Remote r) {
        View view = LayoutInflater.from(context).inflate(R.layout.manual_update_dialog, null);
        String name = r.versionName.isEmpty() ? String.valueOf(r.versionCode) : r.versionName;
        ((TextView) view.findViewById(R.id.titleTextNew))
                .setText(context.getString(R.string.latest_version, name));
        ((TextView) view.findViewById(R.id.content)).setText(r.notes);
        ProgressBar bar = view.findViewById(R.id.update_progress);
        TextView progressTv = view.findViewById(R.id.progressTv);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.launcher_update)
                .setView(view)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Cancel, Back or any other dismissal stops a running download.
        dialog.setOnDismissListener(d -> cancelled = true);
        dialog.show();
        View confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replaces the builder's listener so that Confirm keeps the dialog open for the progress.
        confirm.setOnClickListener(v -> {
            confirm.setEnabled(false);
            bar.setProgress(0);
            progressTv.setText("");
            bar.setVisibility(View.VISIBLE);
            progressTv.setVisibility(View.VISIBLE);
            download(r.url, dialog, bar, progressTv, confirm);
        });
    }

    // ---------------- download + install ----------------

    private void download(String url, AlertDialog dialog, ProgressBar bar, TextView progressTv,
                          View confirm) {
        File apk = new File(context.getCacheDir(), APK_NAME);
        new Thread(() -> {
            boolean ok = false;
            try {
                ok = fetchApk(url, apk, bar, progressTv);
            } catch (Exception ignored) {
            }
            if (!ok) apk.delete();
            boolean done = ok;
            main.post(() -> {
                if (cancelled) return;
                if (done) {
                    dialog.dismiss();
                    install(apk);
                } else {
                    // A failed download leaves the dialog open so that Confirm can retry.
                    bar.setVisibility(View.GONE);
                    progressTv.setVisibility(View.GONE);
                    confirm.setEnabled(true);
                }
            });
        }).start();
    }

    /** Returns false when the dialog was dismissed during the download or the body came short. */
    private boolean fetchApk(String url, File apk, ProgressBar bar, TextView progressTv)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(apk)) {
            long total = conn.getContentLengthLong();
            if (total <= 0) main.post(() -> bar.setIndeterminate(true));
            byte[] buf = new byte[8192];
            long read = 0;
            int shown = -1;
            int len;
            while ((len = in.read(buf)) > 0) {
                if (cancelled) return false;
                out.write(buf, 0, len);
                read += len;
                if (total <= 0) continue;
                int percent = (int) (read * 100 / total);
                if (percent == shown) continue;
                shown = percent;
                main.post(() -> {
                    bar.setProgress(percent);
                    progressTv.setText(percent + "%");
                });
            }
            // A short body (connection cut early) counts as a failed download.
            return !cancelled && (total <= 0 || read == total);
        } finally {
            conn.disconnect();
        }
    }

    private void install(File apk) {
        try {
            Uri uri = FileProvider.getUriForFile(context, AUTHORITY, apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, APK_TYPE);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception ignored) {
            // No installer, or no provider for the authority: nothing more to do here.
        }
    }
}
