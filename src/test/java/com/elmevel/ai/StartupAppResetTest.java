/*
 * Robolectric test that picks a startup app in the launcher settings panel, restarts the launcher
 * and expects that app to be launched once. A reset from the same panel clears the choice, and the
 * next restart launches nothing. Restarts destroy the old activity and start a fresh one with a
 * one-channel stub player service.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elmevel.ai.stubs.StubPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A startup app chosen in launcher settings opens on the next start; reset clears it. */
@RunWith(RobolectricTestRunner.class)
public class StartupAppResetTest {

    /**
     * One live channel for StubPlayerService, so the home screen has content.
     */
    private static final String CHANNELS =
            "[{\"id\":\"c1\",\"name\":\"Live One\",\"streamType\":\"live\",\"streamUrl\":\"http://127.0.0.1:1/a\"}]";

    private static LauncherRun restart(LauncherRun old) throws Exception {
        // The old activity is paused, stopped and destroyed before a new one starts, as a real
        // relaunch would. Pass null for the first start.
        if (old != null) old.controller.pause().stop().destroy();
        return LauncherRun.start(new StubPlayerService(CHANNELS));
    }

    private static String startedPackage(LauncherRun run) {
        Intent i = shadowOf(run.activity).getNextStartedActivity();
        return i == null ? null : i.getComponent().getPackageName();
    }

    private static View inDialog(LauncherRun run, String tag, int id) {
        DialogFragment f = (DialogFragment) run.activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag selects which open dialog to search, and requireDialog throws if that fragment
        // has no dialog.
        return f.requireDialog().findViewById(id);
    }

    /** Settings icon, then the launcher settings item, then {@code item} of that panel. */
    private static void openLauncherSetting(LauncherRun run, int item) {
        run.activity.findViewById(R.id.settings_icon).performClick();
        run.settle();
        inDialog(run, "settings_dialog", R.id.item_launcher_settings).performClick();
        run.settle();
        inDialog(run, "launcher_settings", item).performClick();
        run.settle();
    }

    private static ViewGroup startupRow(LauncherRun run, String label) {
        ViewGroup list = (ViewGroup) inDialog(run, "launcher_settings", R.id.app_list_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Child 1 is the app label and child 2 the selection mark. Throwing names the missing
            // label instead of failing later on a null.
            if (label.contentEquals(((TextView) row.getChildAt(1)).getText())) return row;
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void startupAppLaunchesOnNextStartUntilReset() throws Exception {
        LauncherRun.installApp("com.example.radio", "Radio Star");
        LauncherRun.installApp("com.example.music", "Tune Box");
        LauncherRun run = restart(null);
        assertNull(startedPackage(run));

        openLauncherSetting(run, R.id.item_startup_app);
        startupRow(run, "Tune Box").performClick();
        assertEquals(run.activity.getString(R.string.startup_app_set, "Tune Box"), ShadowToast.getTextOfLatestToast());

        run = restart(run);
        assertEquals("com.example.music", startedPackage(run));
        // Only one start is queued, so the startup app is launched once per start.
        assertNull(startedPackage(run));

        openLauncherSetting(run, R.id.item_reset);
        inDialog(run, "launcher_settings", R.id.btn_reset_confirm).performClick();
        run.settle();
        assertEquals(run.activity.getString(R.string.reset_done), ShadowToast.getTextOfLatestToast());
        // The config reads the cleared file at once: the picker now marks "None".
        inDialog(run, "launcher_settings", R.id.item_startup_app).performClick();
        run.settle();
        // The selection mark sits on "None (disable)", so reset takes effect at once, without a
        // restart.
        assertEquals("✓   ", ((TextView) startupRow(run, "None (disable)").getChildAt(2)).getText().toString());

        run = restart(run);
        assertNull(startedPackage(run));
    }
}
