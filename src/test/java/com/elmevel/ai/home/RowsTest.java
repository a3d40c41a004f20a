/*
 * Robolectric tests that drive the launcher's home screen in a 1280x720 landscape TV configuration
 * and check its rows: custom app rows added from the footer and filled through a picker, per-row
 * actions, the group-management page, saved tile order across restarts, and rows after the home
 * view is rebuilt. Each test starts its own LauncherRun with a channel JSON string for
 * StubPlayerService and acts only through clicks and D-pad key events. Results are read back as
 * row ids and tile labels through the statically imported Home helpers and the local title helper.
 */
package com.elmevel.ai.home;

import static com.elmevel.ai.home.Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elmevel.ai.LauncherRun;
import com.elmevel.ai.R;
import com.elmevel.ai.homesections.CustomAppsSection;
import com.elmevel.ai.stubs.StubPlayerService;
import com.elmevel.ai.stubs.StubTvProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Row actions, custom app rows and their picker, group management. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class RowsTest {

    /**
     * Two channels in the JSON shape StubPlayerService reads, one per streamType, so the home
     * shows a "live" and a "vod" row after apps and any custom row.
     */
    private static final String LIVE_VOD = "["
            + "{\"id\":\"c1\",\"name\":\"Live One\",\"streamType\":\"live\",\"streamUrl\":\"http://127.0.0.1:1/a\"},"
            + "{\"id\":\"v1\",\"name\":\"Film One\",\"streamType\":\"vod\",\"streamUrl\":\"http://127.0.0.1:1/b\"}]";

    /** The footer tile adds a custom row; its "+" tile opens the picker, which fills and empties it. */
    @Test
    public void footerAddsCustomRowAndPickerChoosesItsApps() throws Exception {
        // Two apps are passed in, so the picker opened below lists exactly two entries.
        LauncherRun run = start("[]", "com.example.radio", "Radio Star", "com.example.maps", "Maps");
        String add = str(run, R.string.add_to_apps);
        // The quick-settings footer tile adds the custom row; the first one gets id custom_0 and
        // sits right after apps.
        click(footer(run, R.id.quick_settings));
        assertEquals(Arrays.asList("apps", "custom_0"), rowIds(run));
        assertEquals(str(run, R.string.section_custom_apps), title(run, "custom_0"));
        // A new custom row holds only its add tile, labelled with the add_to_apps string.
        View plus = tile(run, "custom_0", add);
        assertTrue("focus lands on the new row", plus.isFocused());

        // DPAD_CENTER acts on the focused add tile and opens the picker fragment tagged
        // custom_apps_picker.
        key(run, KeyEvent.KEYCODE_DPAD_CENTER);
        ViewGroup list = fragment(run, "custom_apps_picker").findViewById(R.id.custom_apps_list);
        assertEquals(2, list.getChildCount());
        click(withText(list, "Radio Star"));
        click(withText(list, "Maps"));
        // Tiles keep the order they were picked in.
        assertEquals(Arrays.asList("Radio Star", "Maps", add), tiles(run, "custom_0"));
        // Child 2 of a picker entry is its check-mark text: a tick with trailing spaces while the
        // app is picked, and empty once unpicked.
        assertEquals("✓   ", ((TextView) ((ViewGroup) withText(list, "Maps")).getChildAt(2)).getText());

        // Clicking a picked app again unpicks it; after both are unpicked, only the add tile is
        // left.
        click(withText(list, "Radio Star"));
        click(withText(list, "Maps"));
        assertEquals(Arrays.asList(add), tiles(run, "custom_0"));
        assertEquals("", ((TextView) ((ViewGroup) withText(list, "Maps")).getChildAt(2)).getText());
    }

    /** LEFT on a row's first card shows its actions: rename, move, hide, delete. */
    @Test
    public void rowActionsRenameMoveHideAndDelete() throws Exception {
        LauncherRun run = start(LIVE_VOD, "com.example.radio", "Radio Star");
        click(footer(run, R.id.quick_settings));
        // With LIVE_VOD and one custom row, the order is apps, custom_0, live, vod.
        assertEquals(Arrays.asList("apps", "custom_0", "live", "vod"), rowIds(run));

        View item = rowActions(run, "custom_0");
        // Custom rows offer delete; channel rows do not.
        assertEquals(View.VISIBLE, item.findViewById(R.id.section_action_delete).getVisibility());
        // For custom_0 this click is expected to open the rename_row dialog.
        click(item.findViewById(R.id.section_action_hide));
        View rename = fragment(run, "rename_row");
        ((EditText) rename.findViewById(R.id.rename_input)).setText("Kids");
        click(rename.findViewById(R.id.rename_confirm));
        assertEquals("Kids", title(run, "custom_0"));
        // Confirming the rename closes the dialog.
        assertNull(fragment(run, "rename_row"));

        item = rowActions(run, "custom_0");
        // Reopening the actions puts focus on move.
        assertTrue(item.findViewById(R.id.section_action_move).isFocused());
        // CENTER starts moving the row, DOWN moves it one place past live, and CENTER drops it,
        // giving apps, live, custom_0, vod.
        key(run, KeyEvent.KEYCODE_DPAD_CENTER);
        key(run, KeyEvent.KEYCODE_DPAD_DOWN);
        key(run, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("apps", "live", "custom_0", "vod"), rowIds(run));

        item = rowActions(run, "live");
        assertEquals(View.GONE, item.findViewById(R.id.section_action_delete).getVisibility());
        click(item.findViewById(R.id.section_action_hide));
        // Hiding a channel row removes both its id and its view.
        assertEquals(Arrays.asList("apps", "custom_0", "vod"), rowIds(run));
        assertNull(rowItem(run, "live"));

        // Deleting removes the custom row entirely, leaving apps and vod.
        click(rowActions(run, "custom_0").findViewById(R.id.section_action_delete));
        assertEquals(Arrays.asList("apps", "vod"), rowIds(run));
        assertNull(rowItem(run, "custom_0"));
    }

    /** Group management hides and shows a row, and its sort mode moves rows. */
    @Test
    public void groupManageHidesShowsAndSortsRows() throws Exception {
        // The provider is registered and filled before the launcher starts, so the first load
        // already sees one preview channel with one program.
        StubTvProvider.register();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues ch = new ContentValues();
        ch.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        ch.put(TvContract.Channels.COLUMN_PACKAGE_NAME, "com.example.radio");
        ch.put(TvContract.Channels.COLUMN_DISPLAY_NAME, "Top Picks");
        ch.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, "top");
        Uri channel = cr.insert(TvContract.Channels.CONTENT_URI, ch);
        ContentValues prog = new ContentValues();
        // Programs link to their channel by the numeric id that the provider appended to the
        // returned URI.
        prog.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, Long.parseLong(channel.getLastPathSegment()));
        prog.put(TvContract.PreviewPrograms.COLUMN_TITLE, "Song One");
        cr.insert(TvContract.PreviewPrograms.CONTENT_URI, prog);
        // Recommendation row id built from the publishing package and the channel's internal
        // provider id.
        String rec = "recommendations_com.example.radio::top";

        LauncherRun run = start("[]", "com.example.radio", "Radio Star");
        click(footer(run, R.id.quick_settings));
        assertEquals(Arrays.asList("apps", "custom_0", rec), rowIds(run));

        click(footer(run, R.id.quick_group_manage));
        View page = fragment(run, "group_manage");
        ViewGroup list = page.findViewById(R.id.group_list_container);
        // The group list labels the channel as app label, a middle dot, then channel display name;
        // one click hides the row and a second click shows it again in its old place.
        click(withText(list, "Radio Star · Top Picks"));
        assertEquals(Arrays.asList("apps", "custom_0"), rowIds(run));
        assertNull(rowItem(run, rec));
        click(withText(list, "Radio Star · Top Picks"));
        assertEquals(Arrays.asList("apps", "custom_0", rec), rowIds(run));

        // The icon switches the page into sort mode.
        click(page.findViewById(R.id.group_manage_icon));
        // The sort list loads the recommendation channels in the background.
        for (int i = 0; i < 50 && list.findViewWithTag(rec) == null; i++) idle();
        ViewGroup sortRow = list.findViewWithTag("custom_0");
        // Child 2 of a sort row moves that row one place down, which swaps custom_0 with the
        // recommendation row.
        click(sortRow.getChildAt(2));
        assertEquals(Arrays.asList("apps", rec, "custom_0"), rowIds(run));
        // Checks the on-screen layout order as well as the id list.
        assertTrue(rowItem(run, rec).getTop() < rowItem(run, "custom_0").getTop());
    }

    /** A custom row shows its saved order; a move saves under the row's own key, "+" stays last. */
    @Test
    public void customRowKeepsItsSavedOrder() throws Exception {
        LauncherRun.installApp("com.example.radio", "Radio Star");
        LauncherRun.installApp("com.example.maps", "Maps");
        // The row and its package order are written to storage before start, so the first load
        // reads them.
        String row = CustomAppsSection.addRow(RuntimeEnvironment.getApplication());
        CustomAppsSection.savePackages(RuntimeEnvironment.getApplication(), row,
                Arrays.asList("com.example.radio", "com.example.maps"));
        LauncherRun run = LauncherRun.start(new StubPlayerService("[]"));
        String add = str(run, R.string.add_to_apps);
        assertEquals(Arrays.asList("Radio Star", "Maps", add), tiles(run, row));

        menu(run, row, "Radio Star", str(run, R.string.menu_move));
        // From Radio Star, Maps, add, the first RIGHT gives Maps, Radio Star, add; the second
        // cannot pass the add tile, which stays last.
        key(run, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(run, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(run, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("Maps", "Radio Star", add), tiles(run, row));
        // The apps row still lists Maps before Radio Star.
        assertEquals(Arrays.asList("Maps", "Radio Star"), tiles(run, "apps"));

        // Tearing down and starting a fresh run shows that the order was saved rather than only
        // held in memory.
        run.controller.pause().stop().destroy();
        run = LauncherRun.start(new StubPlayerService("[]"));
        assertEquals(Arrays.asList("Maps", "Radio Star", add), tiles(run, row));

        // Removing from a custom row leaves the app in the apps row, unhidden.
        menu(run, row, "Maps", str(run, R.string.menu_remove));
        assertEquals(Arrays.asList("Radio Star", add), tiles(run, row));
        // Maps stays in the apps row after being removed from the custom row.
        assertEquals(Arrays.asList("Maps", "Radio Star"), tiles(run, "apps"));
    }

    /** Back from a screen that replaced the home rows: their view is rebuilt and shows them again. */
    @Test
    public void rowsComeBackWhenTheHomeViewIsRebuilt() throws Exception {
        LauncherRun run = start(LIVE_VOD, "com.example.radio", "Radio Star");
        FragmentManager fm = run.activity.getSupportFragmentManager();
        // Replacing home_container with an empty fragment on the back stack takes down the home
        // view, and popping the back stack rebuilds it.
        fm.beginTransaction().replace(R.id.home_container, new Fragment()).addToBackStack(null).commit();
        // The commit is asynchronous; idle lets the pending transaction run before the pop.
        idle();
        fm.popBackStack();
        idle();
        assertNotNull("apps row shown", rowItem(run, "apps"));
        assertEquals(Arrays.asList("Radio Star"), tiles(run, "apps"));
        assertEquals("Live TV", title(run, "live"));
    }

    /**
     * Reads the section_title text of a row's view; a row that rowItem does not find gives a
     * NullPointerException here.
     */
    private static String title(LauncherRun run, String id) {
        return ((TextView) rowItem(run, id).findViewById(R.id.section_title)).getText().toString();
    }
}
