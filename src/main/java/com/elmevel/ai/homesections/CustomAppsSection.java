/*
 * Stores and renders any number of user-built app rows in one SharedPreferences file. The file
 * holds a comma-joined list of row ids, a counter for the next id, and per-row keys for the chosen
 * packages and an optional name. The static helpers read, modify and write those keys with apply.
 * An instance wraps one row id, resolves its saved packages into app channels each time it
 * renders, and always ends the row with an add tile.
 */
package com.elmevel.ai.homesections;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.elmevel.ai.R;
import com.elmevel.ai.model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * User-defined app rows. Each custom row is identified by an id like
 * "custom_0", "custom_1", … allocated from a monotonic counter. The row ids
 * are persisted as a comma-separated list.
 *
 * <p>Selection state per row lives under {@code custom_app_packages_<id>} in
 * the shared {@code custom_apps_prefs} SharedPreferences file.
 */
public final class CustomAppsSection implements Section {

    public static final String PREFS_NAME = "custom_apps_prefs";
    private static final String KEY_ROWS = "custom_row_ids";
    private static final String KEY_NEXT = "custom_next_id";
    private static final String KEY_PKGS_PREFIX = "custom_app_packages_";
    private static final String KEY_NAME_PREFIX = "custom_name_";
    private static final String ID_PREFIX = "custom_";
    private static final String ADD_APP_ID = "__add_app__";

    private final Context ctx;
    private final String id;

    public CustomAppsSection(Context ctx, String id) {
        this.ctx = ctx.getApplicationContext();
        this.id = id;
    }

    /**
     * Only the prefix is checked, so any id beginning with custom_ counts, including ids that
     * addRow never issued.
     */
    public static boolean isCustomRow(String rowId) {
        return rowId != null && rowId.startsWith(ID_PREFIX);
    }

    /** All persisted custom row ids in insertion order. */
    public static List<String> rowIds(Context c) {
        SharedPreferences p = c.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = p.getString(KEY_ROWS, "");
        List<String> out = new ArrayList<>();
        // An empty stored string means no rows, and blank segments left by stray commas are
        // skipped.
        if (raw.isEmpty()) return out;
        for (String s : raw.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** Allocate a fresh row id, persist it, return the id. */
    public static String addRow(Context c) {
        SharedPreferences p = c.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The counter only grows, since deleteRow does not lower it, so a deleted id is never
        // issued again and keys left under it cannot attach to a new row. Example: rows custom_0
        // and custom_1, delete custom_1, and the next addRow yields custom_2.
        int next = p.getInt(KEY_NEXT, 0);
        String id = ID_PREFIX + next;
        List<String> rows = rowIds(c);
        rows.add(id);
        // The counter and the row list are written through one editor, so they change together.
        p.edit()
         .putInt(KEY_NEXT, next + 1)
         .putString(KEY_ROWS, join(rows))
         .apply();
        return id;
    }

    /** Remove a row's id from the list AND drop its saved package set. */
    public static void deleteRow(Context c, String rowId) {
        SharedPreferences p = c.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        List<String> rows = rowIds(c);
        // Removes the first matching id. An unknown id leaves the list unchanged, but its package
        // key is still cleared.
        rows.remove(rowId);
        p.edit()
         .putString(KEY_ROWS, join(rows))
         .remove(keyFor(rowId))
         .apply();
    }

    /** Preference key holding the comma-separated package list for a row. */
    public static String keyFor(String rowId) {
        return KEY_PKGS_PREFIX + rowId;
    }

    private static String keyNameFor(String rowId) {
        return KEY_NAME_PREFIX + rowId;
    }

    /**
     * Parses a row's package list the same way rowIds does. Order follows the order in which
     * toggle added packages or savePackages was given them.
     */
    public static List<String> selectedPackages(Context c, String rowId) {
        SharedPreferences p = c.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = p.getString(keyFor(rowId), "");
        List<String> out = new ArrayList<>();
        if (raw.isEmpty()) return out;
        for (String s : raw.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    public static void savePackages(Context c, String rowId, List<String> packages) {
        SharedPreferences p = c.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Overwrites the whole list. An empty list is stored as an empty string, which reads back
        // as no selection.
        p.edit().putString(keyFor(rowId), join(packages)).apply();
    }

    public static void toggle(Context c, String rowId, String pkg) {
        List<String> pkgs = selectedPackages(c, rowId);
        // Adds a missing package at the end and removes a present one, so removing a package and
        // adding it back moves it to the end of the row.
        if (pkgs.contains(pkg)) pkgs.remove(pkg);
        else pkgs.add(pkg);
        savePackages(c, rowId, pkgs);
    }

    /** Returns the saved custom name for a row, or the generic default. */
    public static String name(Context c, String rowId) {
        SharedPreferences p = c.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = p.getString(keyNameFor(rowId), "");
        // A blank or whitespace-only name falls back to the localized generic row title.
        String trimmed = raw == null ? "" : raw.trim();
        return trimmed.isEmpty()
                ? c.getString(R.string.section_custom_apps)
                : trimmed;
    }

    public static void saveName(Context c, String rowId, String name) {
        String trimmed = name == null ? "" : name.trim();
        SharedPreferences.Editor e = c.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // A blank name removes the key rather than storing it, so name returns the default title
        // again.
        if (trimmed.isEmpty()) e.remove(keyNameFor(rowId));
        else e.putString(keyNameFor(rowId), trimmed);
        e.apply();
    }

    /**
     * Joins with bare commas and no spaces, so ids and package names must not contain commas,
     * because every reader splits on them.
     */
    private static String join(List<String> rows) {
        StringBuilder sb = new StringBuilder();
        for (String r : rows) {
            if (sb.length() > 0) sb.append(",");
            sb.append(r);
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------
    // Section impl
    // -------------------------------------------------------------------

    @Override public String title() { return name(ctx, id); }

    @Override public String id() { return id; }

    /**
     * Packages are resolved on every call, so an uninstalled app drops out of the row but stays in
     * the saved list. Unlike AppsSection, this row always ends with the add tile, even when it is
     * empty.
     */
    @Override public List<Channel> items() {
        List<Channel> out = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : selectedPackages(ctx, id)) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                String name = pm.getApplicationLabel(ai).toString();
                out.add(new Channel(pkg, name, null, "app"));
            } catch (PackageManager.NameNotFoundException ignored) {
                // App uninstalled — silently drop it from the row.
            }
        }
        // Sentinel "add" tile at the end of the row.
        out.add(new Channel(ADD_APP_ID, "", null, "add_action"));
        return out;
    }
}
