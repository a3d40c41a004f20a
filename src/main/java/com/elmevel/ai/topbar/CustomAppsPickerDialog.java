/*
 * Builds a full-height dialog at the right edge that lists every launchable app except this one,
 * one row per package in label order, and marks the apps that CustomAppsSection holds for the row
 * named by rowId. setRowId and setOnChanged must be called before show(), because onCreateView
 * reads rowId while it builds the rows. A click toggles the app through CustomAppsSection, reads
 * the stored selection back to set the mark, then runs onChanged. onCreateDialog sets window
 * features before any content exists, and onStart sizes and places the window each time the dialog
 * starts.
 */
package com.elmevel.ai.topbar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elmevel.ai.R;
import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.homesections.CustomAppsSection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Right-side dialog that chooses the apps of one custom row: one row per launchable app, checked
 * when the app is in the custom row. A click toggles the app in the row and runs onChanged.
 */
public final class CustomAppsPickerDialog extends BaseDialogFragment {

    /**
     * Every read and toggle in onCreateView uses this key, so it must be set before the view is
     * built.
     */
    private String rowId;
    /**
     * Optional: the click handler runs it only when it is non-null.
     */
    private Runnable onChanged;

    public void setRowId(String id) { rowId = id; }
    public void setOnChanged(Runnable r) { onChanged = r; }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog gets content, so this runs
        // right after super.onCreateDialog().
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogSlideRight);
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_custom_apps_picker, container, false);
        Context ctx = requireContext();
        PackageManager pm = ctx.getPackageManager();
        View icon = root.findViewById(R.id.custom_apps_icon);
        icon.setOnClickListener(v -> dismiss());
        LinearLayout list = root.findViewById(R.id.custom_apps_list);

        // Read once to set the first marks; each click reads the selection again rather than using
        // this list.
        List<String> selected = CustomAppsSection.selectedPackages(ctx, rowId);
        for (String[] app : launchableApps(ctx)) {
            String pkg = app[0];
            AppResourcePanel.Row row = new AppResourcePanel.Row(list, icon, app[1], 26, 26);
            try {
                // The package can be gone between the query and this call, so a missing package
                // falls back to the system's default app icon.
                row.icon.setImageDrawable(pm.getApplicationIcon(pkg));
            } catch (PackageManager.NameNotFoundException e) {
                row.icon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            row.check.setText(selected.contains(pkg) ? AppResourcePanel.Row.CHECK : "");
            row.view.setOnClickListener(v -> {
                CustomAppsSection.toggle(ctx, rowId, pkg);
                // The mark follows the stored selection after the toggle instead of flipping
                // locally, so it matches what CustomAppsSection holds.
                boolean now = CustomAppsSection.selectedPackages(ctx, rowId).contains(pkg);
                row.check.setText(now ? AppResourcePanel.Row.CHECK : "");
                if (onChanged != null) onChanged.run();
            });
        }
        // Posted so focus is requested after the view is attached.
        list.post(() -> AppResourcePanel.Row.focusFirst(root, R.id.custom_apps_list));
        return root;
    }

    /**
     * Launchable apps as the Apps row finds them (leanback, then launcher activities), without
     * this launcher, one per package, sorted by label. Each entry is {package, label}.
     */
    private static List<String[]> launchableApps(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Keyed by package, in insertion order: the first category that yields a package keeps it,
        // so a leanback label wins over a launcher label.
        Map<String, String[]> byPackage = new LinkedHashMap<>();
        for (String category : new String[]{
                Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            Intent query = new Intent(Intent.ACTION_MAIN, null);
            query.addCategory(category);
            for (ResolveInfo ri : pm.queryIntentActivities(query, 0)) {
                String pkg = ri.activityInfo.packageName;
                // Leaves out this launcher and any package already taken, so an app with both
                // kinds of activity shows once.
                if (ctx.getPackageName().equals(pkg) || byPackage.containsKey(pkg)) continue;
                byPackage.put(pkg, new String[]{pkg, ri.loadLabel(pm).toString()});
            }
        }
        List<String[]> apps = new ArrayList<>(byPackage.values());
        // Case-insensitive label order, so "apple" comes before "Banana".
        apps.sort((a, b) -> a[1].compareToIgnoreCase(b[1]));
        return apps;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d == null || d.getWindow() == null) return;
        // Full height at the top-end corner, MainActivity.dialog_w of the screen wide.
        int w = (int) (requireContext().getResources().getDisplayMetrics().widthPixels
                * MainActivity.dialog_w);
        // The width is a fraction of the screen: with a ratio of 0.3 on a 1920 px screen the
        // window is 576 px wide, and it always takes the full height.
        d.getWindow().setLayout(w, ViewGroup.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        // Pinned to the top-end corner with no offset, so the window sits flush with the right
        // edge.
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.x = 0;
        lp.y = 0;
        d.getWindow().setAttributes(lp);
    }
}
