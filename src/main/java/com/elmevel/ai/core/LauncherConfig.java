package com.elmevel.ai.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Launcher settings in the "launcher_config" preferences. Every call goes straight to the
 * preferences, so a clear() done elsewhere is seen at once.
 */
public final class LauncherConfig {

    private final SharedPreferences prefs;

    public LauncherConfig(Context ctx) {
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences("launcher_config", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) { return prefs.getString(key, def); }

    public void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }

    public void remove(String key) { prefs.edit().remove(key).apply(); }
}
