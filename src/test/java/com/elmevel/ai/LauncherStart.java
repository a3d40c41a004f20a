/*
 * Reads an apps list file and installs each "package label" line as a launchable app, then starts
 * the launcher with a player service built from a channels file. It then reads the screen that
 * results: the top bar's controls, found by walking every view under the search bar's parent, each
 * home row's title and channel names, and whether the latest dialog is showing. Finally it draws
 * the decor view into a bitmap and saves it as a PNG. All of the report is collected in one
 * builder and printed once at the end.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevel.ai.homesections.Section;
import com.elmevel.ai.stubs.StubPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: {@code mvn -q test -Dtest=LauncherStart [-Dchannels=file.json] [-Dapps=file.txt]}.
 * Boots the launcher with the stand-in player serving the channels file and the listed apps
 * installed, prints what the home screen shows and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("apps", "stubs/apps.txt")))) {
            // A split limit of 2 keeps spaces inside a label, so "com.a.b Radio Star" gives
            // package "com.a.b" and label "Radio Star". Blank or one-word lines give fewer than
            // two parts and are skipped.
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2) LauncherRun.installApp(parts[0], parts[1]);
        }
        LauncherRun run = LauncherRun.start(StubPlayerService.fromFile(
                Paths.get(System.getProperty("channels", "stubs/channels.json"))));

        StringBuilder out = new StringBuilder("Top bar:");
        View topBar = run.activity.findViewById(R.id.search_bar);
        assertNotNull("top bar shown", topBar);
        // The walk starts at the search bar's parent, so controls beside the search bar are listed
        // too.
        listControls((View) topBar.getParent(), out);
        out.append('\n');
        for (Section s : run.rows()) {
            out.append("Row ").append(s.title()).append(": ")
                    .append(String.join(" | ", LauncherRun.names(s))).append('\n');
        }
        // The latest dialog is null when no dialog was ever shown, which the check below treats as
        // not up.
        Dialog d = ShadowDialog.getLatestDialog();
        out.append("Unsupported-device dialog up: ").append(d != null && d.isShowing()).append('\n');

        View decor = run.activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws when the width or
        // height is zero.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The target directory has to exist when this runs, or FileOutputStream throws.
        try (FileOutputStream f = new FileOutputStream("target/launcher.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        out.append("Wrote target/launcher.png (").append(bmp.getWidth()).append('x')
                .append(bmp.getHeight()).append(")\n");
        System.out.print(out);
    }

    private static void listControls(View v, StringBuilder out) {
        // A view that is not visible cuts off its whole subtree, because children are reached only
        // through the recursion below.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only views with an id are named, since getResourceEntryName needs one. Among those,
        // focusable views, text views and image views count as controls; for example, a TextView
        // with id "clock" showing "10:00" appends clock="10:00".
        if (v.getId() != View.NO_ID && (v.isFocusable() || v instanceof TextView || v instanceof ImageView)) {
            out.append(' ').append(v.getResources().getResourceEntryName(v.getId()));
            // A text view with empty text adds only its entry name.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.append("=\"").append(((TextView) v).getText()).append('"');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) listControls(g.getChildAt(i), out);
        }
    }
}
