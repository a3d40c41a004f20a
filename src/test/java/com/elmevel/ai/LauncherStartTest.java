/*
 * Checks the home screen opened with the HOME intent. The first test starts through LauncherRun
 * with a player that serves one channel each of the live, vod and series stream types, plus one
 * installed app. It expects each channel alone in the row whose id matches its streamType, and the
 * app in the apps row. The second test sets an empty player package, so the device is not
 * recognised, and expects a showing dialog with the installed app in the first row.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.stubs.StubPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** The home screen opens from HOME with the player's channels and the installed apps. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void homeShowsPlayerChannelsAndInstalledApps() throws Exception {
        LauncherRun.installApp("com.example.radio", "Radio Star");
        LauncherRun run = LauncherRun.start(new StubPlayerService("["
                + "{\"id\":\"c1\",\"name\":\"Live One\",\"streamType\":\"live\",\"streamUrl\":\"http://127.0.0.1:1/a\"},"
                + "{\"id\":\"v1\",\"name\":\"Film One\",\"streamType\":\"vod\",\"streamUrl\":\"http://127.0.0.1:1/b\"},"
                + "{\"id\":\"s1\",\"name\":\"Show One\",\"streamType\":\"series\",\"streamUrl\":\"http://127.0.0.1:1/c\"}]"));

        // Each row holds only its own stream type: "c1" is live, so "Live One" is the only item in
        // row "live".
        assertEquals(Arrays.asList("Live One"), LauncherRun.names(run.row("live")));
        assertEquals(Arrays.asList("Film One"), LauncherRun.names(run.row("vod")));
        assertEquals(Arrays.asList("Show One"), LauncherRun.names(run.row("series")));
        // The check uses contains rather than equals, because other launchable apps may share the
        // apps row.
        assertTrue(LauncherRun.names(run.row("apps")).contains("Radio Star"));
    }

    /** On an unrecognised device nothing is bound and no defaults are set: the lock dialog shows. */
    @Test
    public void unrecognisedDeviceShowsTheLockDialogOverTheAppsRow() {
        LauncherRun.installApp("com.example.radio", "Radio Star");
        // The static field is set here directly, rather than through LauncherRun.start, because
        // start would set the recognised package and bind a player.
        MainActivity.PLAYER_PACKAGE = "";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LauncherRun.homeIntent())
                .setup().get();
        // Six seconds of main-looper time runs the delayed work queued at start, so the lock
        // dialog has a chance to come up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The apps row is expected at index 0, since no channel rows are filled without a player.
        assertTrue(LauncherRun.names(activity.sectionProvider().sections().get(0)).contains("Radio Star"));
    }
}
