/*
 * Shows device and OS facts in a dialog fragment pinned to the top-end corner of the screen at
 * full height. onCreateView fills each labelled text view once from Build fields, a system
 * property, the JVM's os.version, memory and storage totals and the app version, so the values do
 * not refresh while the dialog is open. The RAM and storage helpers return -1 on failure, which
 * formatGb turns into "Unknown".
 */
package com.elmevel.ai.topbar;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elmevel.ai.R;
import com.elmevel.ai.core.MainActivity;

import java.util.Locale;

/**
 * Modal listing read-only hardware / OS facts.
 */
public final class SystemInfoDialog extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();

        if (window != null) {
            // Must run before the content is set, hence here rather than in onCreateView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogSlideRight);
        }

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_system_info, container, false);
        Context ctx = requireContext();

        setText(v, R.id.sys_android_version,
            Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        // If the reflective lookup fails, the row shows an empty string.
        setText(v, R.id.sys_device_model, getModelNew("ro.product.vendor.model"));
        setText(v, R.id.sys_hardware,     Build.HARDWARE);
        setText(v, R.id.sys_build_number, Build.DISPLAY);
        setText(v, R.id.sys_kernel_version,
            System.getProperty("os.version", "Unknown"));
        setText(v, R.id.sys_total_ram,    formatGb(totalRam(ctx)));
        setText(v, R.id.sys_total_storage,formatGb(totalStorage()));
        setText(v, R.id.sys_app_version,  MainActivity.AppVersion);

        return v;
    }

    /** Reads a system property via the hidden {@code android.os.SystemProperties} API. */
    private String getModelNew(String name) {
        String value = "";
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            value = (String)getMethod.invoke(systemPropertiesClass, name);
        } catch (Exception e) {}
        return value;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d == null || d.getWindow() == null) return;
        // Width is the screen width times MainActivity.dialog_w; the height fills the screen, and
        // with x and y at zero the panel sits flush in the top-end corner.
        int widthPx = (int) (requireContext().getResources().getDisplayMetrics().widthPixels
                             * MainActivity.dialog_w);
        d.getWindow().setLayout(widthPx, ViewGroup.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        lp.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
        lp.x = 0;
        lp.y = 0;
        d.getWindow().setAttributes(lp);
    }

    /**
     * Skips silently when the layout has no view with that id.
     */
    private static void setText(View root, int id, String value) {
        TextView tv = root.findViewById(id);
        if (tv != null) tv.setText(value);
    }

    private static long totalRam(Context ctx) {
        try {
            ActivityManager am =
                (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            // totalMem is in bytes; a null ActivityManager or any exception yields -1.
            if (am != null) { am.getMemoryInfo(info); return info.totalMem; }
        } catch (Exception ignored) {}
        return -1L;
    }

    private static long totalStorage() {
        try {
            // Measures the filesystem that holds the data directory, in bytes.
            StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
            return sf.getTotalBytes();
        } catch (Exception e) { return -1L; }
    }

    /**
     * Zero or negative sizes mean unknown. Bytes are divided by 1024³, so 4294967296 becomes "4.0
     * GB", and the decimal separator follows the default locale.
     */
    private static String formatGb(long bytes) {
        if (bytes <= 0) return "Unknown";
        double gb = (double) bytes / (1024.0 * 1024.0 * 1024.0);
        return String.format(Locale.getDefault(), "%.1f GB", gb);
    }
}
