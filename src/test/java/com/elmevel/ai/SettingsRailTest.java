/*
 * Robolectric tests that click the settings button in the launcher's top bar and walk the rail
 * dialog it opens. They check the intent each item starts, the toast it shows or the dialog it
 * opens. Fake settings and updater activities are registered in the shadow package manager so
 * intent resolution has something to find. The last test sends a HOME intent to the running
 * activity and checks that every dialog is gone and focus is back on the first home row.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.homesections.HomeSectionsFragment;
import com.elmevel.ai.nas.settings.nasSetActivity;
import com.elmevel.ai.stubs.StubPlayerService;
import com.elmevel.ai.topbar.SettingsDialog;
import com.elmevel.ai.topbar.SystemInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The settings rail and the HOME reset, driven from the top bar's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRailTest {

    private static DialogFragment openSettings(LauncherRun run) {
        View icon = run.activity.findViewById(R.id.settings_icon);
        assertNotNull("settings button in the top bar", icon);
        // performClick returns true only when a click listener ran, so this also proves the button
        // is wired.
        assertTrue(icon.performClick());
        run.settle();
        return (DialogFragment) run.activity.getSupportFragmentManager().findFragmentByTag("settings_dialog");
    }

    private static void click(DialogFragment f, int id, LauncherRun run) {
        // Asserting the click result fails the test when an item has no listener, instead of
        // silently checking stale intents.
        assertTrue(f.requireDialog().findViewById(id).performClick());
        run.settle();
    }

    private static String text(DialogFragment f, int id) {
        return ((TextView) f.requireDialog().findViewById(id)).getText().toString();
    }

    /** Registers a settings-like activity of {@code pkg} answering {@code action}. */
    private static void installSettings(String pkg, String action) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Settings");
        pm.addActivityIfNotPresent(cn).exported = true;
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, f);
    }

    private static Intent nextStarted(LauncherRun run) {
        // Pops the oldest started intent, so each check consumes exactly one launch.
        return shadowOf(run.activity).getNextStartedActivity();
    }

    @Test
    public void settingsRailOpensEachItem() throws Exception {
        // Two packages answer ACTION_SETTINGS. The launch below is expected to go to
        // com.android.tv.settings, not to the other match.
        installSettings("com.other.settings", Settings.ACTION_SETTINGS);
        installSettings("com.android.tv.settings", Settings.ACTION_SETTINGS);
        // Only the TV settings package answers the Wi-Fi action, which the network item is
        // expected to use.
        installSettings("com.android.tv.settings", Settings.ACTION_WIFI_SETTINGS);
        LauncherRun run = LauncherRun.start(new StubPlayerService("[]"));
        DialogFragment rail = openSettings(run);
        assertTrue(rail instanceof SettingsDialog);
        assertTrue(rail.requireDialog().isShowing());

        click(rail, R.id.settings_big_icon, run);
        Intent i = nextStarted(run);
        assertEquals(Settings.ACTION_SETTINGS, i.getAction());
        assertEquals("com.android.tv.settings", i.getPackage());

        click(rail, R.id.item_network_settings, run);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted(run).getAction());

        click(rail, R.id.item_network_storage, run);
        assertEquals(nasSetActivity.class.getName(), nextStarted(run).getComponent().getClassName());

        click(rail, R.id.item_help_center, run);
        // Help center opens nothing and only shows this toast.
        assertEquals(run.activity.getString(R.string.help_center_todo), ShadowToast.getTextOfLatestToast());

        click(rail, R.id.item_system_info, run);
        DialogFragment info = (DialogFragment) run.activity.getSupportFragmentManager()
                .findFragmentByTag("system_info");
        assertTrue(info instanceof SystemInfoDialog);
        assertEquals(MainActivity.AppVersion, text(info, R.id.sys_app_version));
        // The info dialog is expected to show the platform release and SDK level together, as in
        // "13 (API 33)".
        assertEquals(Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
                text(info, R.id.sys_android_version));
        assertEquals(Build.HARDWARE, text(info, R.id.sys_hardware));
        assertEquals(System.getProperty("os.version"), text(info, R.id.sys_kernel_version));
    }

    @Test
    public void softwareUpdateLaunchesTheUpdaterOnlyWhenInstalled() throws Exception {
        LauncherRun run = LauncherRun.start(new StubPlayerService("[]"));
        DialogFragment rail = openSettings(run);
        click(rail, R.id.item_software_update, run);
        assertNull(nextStarted(run));
        assertEquals(run.activity.getString(R.string.software_update_not_found),
                ShadowToast.getTextOfLatestToast());

        // The same rail dialog stays open. Its next click finds the updater, so the check happens
        // on each click, not when the rail was built.
        LauncherRun.installApp("com.droidlogic.updater", "Updater");
        click(rail, R.id.item_software_update, run);
        Intent i = nextStarted(run);
        assertNotNull(i);
        assertEquals("com.droidlogic.updater", i.getComponent().getPackageName());
    }

    @Test
    public void homeClosesOpenDialogsAndRefocusesTheRows() throws Exception {
        LauncherRun.installApp("com.example.radio", "Radio Star");
        LauncherRun run = LauncherRun.start(new StubPlayerService("[]"));
        DialogFragment rail = openSettings(run);
        click(rail, R.id.item_system_info, run);
        DialogFragment info = (DialogFragment) run.activity.getSupportFragmentManager()
                .findFragmentByTag("system_info");
        // Focus is moved away from the rows first, so the final assertion proves HOME moves it
        // back.
        run.activity.findViewById(R.id.settings_icon).requestFocus();

        // Delivers HOME to the live activity through onNewIntent, as pressing HOME while the
        // launcher is showing would.
        run.controller.newIntent(LauncherRun.homeIntent());
        run.settle();

        // After dismissal a DialogFragment's dialog may be null, so either state counts as closed.
        assertTrue(rail.getDialog() == null || !rail.getDialog().isShowing());
        assertTrue(info.getDialog() == null || !info.getDialog().isShowing());
        // All dialog fragments must have been removed, leaving only the home sections fragment.
        for (Fragment f : run.activity.getSupportFragmentManager().getFragments()) {
            assertTrue(f.toString(), f instanceof HomeSectionsFragment);
        }
        HomeSectionsFragment home = (HomeSectionsFragment) run.activity.getSupportFragmentManager()
                .findFragmentById(R.id.home_container);
        assertTrue("focus back on the first row", home.isFocusOnFirstRow());
    }
}
