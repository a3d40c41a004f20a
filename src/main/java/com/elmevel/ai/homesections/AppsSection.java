/*
 * Builds the installed-apps home row. It queries both leanback and regular launcher activities,
 * drops this app and every hidden package, and keeps one entry per package. It then orders the
 * apps by the saved order, or by the default order when none is saved, and appends the rest
 * alphabetically. The hidden set comes from SharedPreferences that are seeded once from defaults,
 * and a trailing add tile appears only while at least one package is hidden.
 */
package com.elmevel.ai.homesections;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.elmevel.ai.R;
import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.model.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * "Installed apps" row — sourced from PackageManager launcher queries.
 */
public final class AppsSection implements Section {

    private final Context ctx;

    private static final String PREFS_NAME = "app_hidden_prefs";
    private static final String KEY_HIDDEN = "hidden_packages";
    private static final String KEY_HIDDEN_SEEDED = "hidden_seeded";

    /**
     * Hidden packages. On first use the set is seeded with the default
     * hidden packages and persisted.
     */
    static Set<String> hiddenPackages(Context c) {
        SharedPreferences p = c.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The seeded flag, not an empty string, marks first use, so a user who unhides everything
        // keeps an empty set instead of being reseeded with the defaults.
        if (!p.getBoolean(KEY_HIDDEN_SEEDED, false)) {
            p.edit()
                .putString(KEY_HIDDEN, String.join(",",
                    MainActivity.DEFAULT_HIDDEN_PACKAGES))
                .putBoolean(KEY_HIDDEN_SEEDED, true)
                .apply();
            return new HashSet<>(Arrays.asList(
                MainActivity.DEFAULT_HIDDEN_PACKAGES));
        }
        String saved = p.getString(KEY_HIDDEN, "");
        // Entries are split on commas without trimming, so they must be stored exactly as package
        // names with no spaces.
        return saved.isEmpty()
            ? new HashSet<String>()
            : new HashSet<>(Arrays.asList(saved.split(",")));
    }

    public AppsSection(Context ctx) {
        // Keeps the application context so the section does not hold on to an activity.
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    public String title() {
        return ctx.getString(R.string.section_apps);
    }

    @Override
    public String id() {
        return "apps";
    }

    @Override
    public List<Channel> items() {
        List<Channel> out = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();
        String ourPkg = ctx.getPackageName();
        Intent leanback = new Intent(Intent.ACTION_MAIN, null);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        Intent launcher = new Intent(Intent.ACTION_MAIN, null);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> hidden = hiddenPackages(ctx);
        // Keyed by package in insertion order. An app with both a leanback and a launcher activity
        // appears once, at its first position, and the later launcher label replaces the leanback
        // one.
        LinkedHashMap<String, Channel> appMap = new LinkedHashMap<>();
        for (Intent query : new Intent[]{leanback, launcher}) {
            for (ResolveInfo info : pm.queryIntentActivities(query, 0)) {
                String pkg = info.activityInfo.packageName;
                if (ourPkg.equals(pkg) || hidden.contains(pkg)) continue;
                String name = info.loadLabel(pm).toString();
                appMap.put(pkg, new Channel(pkg, name, null, "app"));
            }
        }
        String orderStr = AppCardAdapter.getSavedOrder(ctx);
        if (!orderStr.isEmpty()) {
            // Removing each ordered package from the map both places it and keeps it out of the
            // alphabetical remainder, and saved entries that are no longer installed are skipped.
            // Example: saved order b,a with a, b and c installed gives b, a, c.
            for (String pkg : orderStr.split(",")) {
                Channel c = appMap.remove(pkg);
                if (c != null) out.add(c);
            }
        } else {
            for (String pkg : MainActivity.DEFAULT_APP_ORDER) {
                Channel c = appMap.remove(pkg);
                if (c != null) out.add(c);
            }
        }
        List<Channel> remaining = new ArrayList<>(appMap.values());
        remaining.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        out.addAll(remaining);
        // The add tile uses a sentinel id rather than a package and is added only when the hidden
        // set is non-empty.
        if (!hidden.isEmpty()) {
            out.add(new Channel("__add_app__", "", null, "add_action"));
        }
        return out;
    }
}
