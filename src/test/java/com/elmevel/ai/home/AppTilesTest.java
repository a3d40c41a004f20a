/*
 * These tests cover the home screen's apps row through the Home helpers: launching a tile, each
 * long-press menu entry, moving a tile, hiding an app and restoring it from the "Add to apps"
 * tile, and a system app's shorter menu. Most tests install three apps. Restarts check that order
 * and hidden state persist. @After resets the static DEFAULT_HIDDEN_PACKAGES so that a test which
 * seeds it does not affect the others.
 */
package com.elmevel.ai.home;

import static com.elmevel.ai.home.Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elmevel.ai.LauncherRun;
import com.elmevel.ai.R;
import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.stubs.StubPlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

/** Launching an app, the tile menu, restoring a hidden app, and the app-row rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class AppTilesTest {

    /**
     * Package and label pairs, which Home.start installs two entries at a time. The row shows them
     * by label, Alpha, Beta, Gamma.
     */
    private static final String[] APPS = {
            "com.example.alpha", "Alpha", "com.example.beta", "Beta", "com.example.gamma", "Gamma"};

    @After
    public void resetDevice() {
        MainActivity.DEFAULT_HIDDEN_PACKAGES = new String[0];
    }

    /** OK on an app tile starts that app. */
    @Test
    public void okOnAppTileLaunchesTheApp() throws Exception {
        LauncherRun run = start("[]", APPS);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), tiles(run, "apps"));

        focus(tile(run, "apps", "Beta"));
        key(run, KeyEvent.KEYCODE_DPAD_CENTER);

        Intent launched = started(run);
        // The launch targets the package's MainActivity component, the activity that installApp
        // registered.
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.MainActivity"),
                launched.getComponent());
    }

    /** Long-press OK opens the menu: open, move, hide, uninstall, app info. */
    @Test
    public void tileMenuOpensMovesHidesUninstallsAndShowsInfo() throws Exception {
        LauncherRun run = start("[]", APPS);
        // The array follows the menu's entry order, and the test picks entries by index.
        String[] entries = {str(run, R.string.menu_open), str(run, R.string.menu_move),
                str(run, R.string.menu_remove), str(run, R.string.menu_uninstall), str(run, R.string.menu_info)};

        menu(run, "apps", "Alpha", entries[0]);
        assertEquals("com.example.alpha", started(run).getComponent().getPackageName());

        menu(run, "apps", "Alpha", entries[1]);
        // In move mode RIGHT shifts Alpha from slot 0 to slot 1. OK then drops it there, giving
        // Beta, Alpha, Gamma.
        key(run, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(run, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), tiles(run, "apps"));
        assertNull("OK ends the move, it launches nothing", started(run));

        menu(run, "apps", "Beta", entries[3]);
        Intent uninstall = started(run);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.beta", uninstall.getDataString());

        menu(run, "apps", "Beta", entries[4]);
        Intent info = started(run);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.beta", info.getDataString());

        // Hiding Gamma removes its tile, and the row now ends in the "Add to apps" tile.
        menu(run, "apps", "Gamma", entries[2]);
        assertEquals(Arrays.asList("Beta", "Alpha", str(run, R.string.add_to_apps)), tiles(run, "apps"));
        // The order and the hidden app survive a restart.
        run.controller.pause().stop().destroy();
        // The apps are still installed in the package manager, so the restart calls
        // LauncherRun.start directly and nothing is installed twice.
        LauncherRun again = LauncherRun.start(new StubPlayerService("[]"));
        assertEquals(Arrays.asList("Beta", "Alpha", str(run, R.string.add_to_apps)), tiles(again, "apps"));
    }

    /** The "Add to apps" tile lists the hidden apps and restores the chosen one. */
    @Test
    public void addToAppsTileRestoresAHiddenApp() throws Exception {
        // A recognised device hides some of its system apps by default.
        MainActivity.DEFAULT_HIDDEN_PACKAGES = new String[]{"com.example.gamma"};
        LauncherRun run = start("[]", APPS);
        String add = str(run, R.string.add_to_apps);
        assertEquals(Arrays.asList("Alpha", "Beta", add), tiles(run, "apps"));

        focus(tile(run, "apps", add));
        key(run, KeyEvent.KEYCODE_DPAD_CENTER);
        ViewGroup list = dialog().findViewById(R.id.restore_list_container);
        // Only Gamma is hidden, so the restore list has exactly one entry.
        assertEquals(1, list.getChildCount());
        click(withText(list, "Gamma"));

        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), tiles(run, "apps"));
        assertNull("the restore list closed", dialog());

        // The emptied list stays empty: the defaults are seeded once only.
        run.controller.pause().stop().destroy();
        LauncherRun again = LauncherRun.start(new StubPlayerService("[]"));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), tiles(again, "apps"));
    }

    /** With no "+" tile an app moves into the row's last slot. */
    @Test
    public void moveReachesTheLastSlotOnlyWhenNoAddTileFollows() throws Exception {
        LauncherRun run = start("[]", APPS);
        menu(run, "apps", "Beta", str(run, R.string.menu_move));
        key(run, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(run, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Beta starts in slot 1. The first RIGHT takes it to slot 2, the last one, and the second
        // RIGHT has nowhere further to go, giving Alpha, Gamma, Beta.
        key(run, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), tiles(run, "apps"));

        // With an app hidden the row ends in the "+" tile, which the moved app never passes.
        menu(run, "apps", "Alpha", str(run, R.string.menu_remove));
        menu(run, "apps", "Gamma", str(run, R.string.menu_move));
        key(run, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(run, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(run, KeyEvent.KEYCODE_DPAD_CENTER);
        // After Alpha is hidden the row is Beta, Gamma, "+". Gamma sits in slot 1, and both RIGHTs
        // leave it there because it never moves past the "+" tile.
        assertEquals(Arrays.asList("Beta", "Gamma", str(run, R.string.add_to_apps)), tiles(run, "apps"));
    }

    /** A system app's menu has no uninstall; its last entry still opens app info, in TV settings. */
    @Test
    public void systemAppMenuSkipsUninstallAndPrefersTvSettings() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Two activities answer APPLICATION_DETAILS_SETTINGS for the package scheme. The assertion
        // at the end expects the TV settings one to be chosen.
        for (String pkg : new String[]{"com.other.settings", "com.android.tv.settings"}) {
            ComponentName cn = new ComponentName(pkg, pkg + ".AppInfo");
            pm.addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataScheme("package");
            pm.addIntentFilterForActivity(cn, f);
        }
        LauncherRun.installApp("com.example.sys", "Sys");
        PackageInfo pi = pm.getInternalMutablePackageInfo("com.example.sys");
        // Sets FLAG_SYSTEM on the stored package info, which turns "Sys" into a system app.
        pi.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // No app pairs are passed here because "Sys" was already installed directly above.
        LauncherRun run = start("[]");

        View tile = tile(run, "apps", "Sys");
        tile.performLongClick();
        idle();
        ViewGroup menu = dialog().findViewById(R.id.context_menu_container);
        // Four entries, the usual five minus uninstall. Index 3 is the last one, app info.
        assertEquals(4, menu.getChildCount());
        assertFalse(str(run, R.string.menu_uninstall) + " not offered",
                hasText(menu, str(run, R.string.menu_uninstall)));
        click(menu.getChildAt(3));

        Intent info = started(run);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("com.android.tv.settings", info.getPackage());
    }

    /**
     * withText throws AssertionError when no matching text is shown, and this turns that into
     * false.
     */
    private static boolean hasText(View root, String text) {
        try {
            withText(root, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
