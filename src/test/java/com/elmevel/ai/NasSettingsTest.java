/*
 * Tests nasSetActivity's list of network storage servers through its row dialogs. Effects are
 * observed in two places: the "ctl.start" system property, which mount and unmount set to
 * mount_cifs or umount_cifs, and the settingNasSPF preferences. Helpers open the activity, read
 * the rows, click a row to get the dialog it opens, fill that dialog's fields, and type a PIN as
 * key events. Tests clear ctl.start before an action, so a later read shows only what that action
 * set. The tests cover adding, editing, restart, unmount, delete, PIN hiding, reconnect at
 * launcher start, mount paths after a delete, and keys on an empty list.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.nas.settings.nasSetActivity;
import com.elmevel.ai.nas.settings.widget.nasRecyclerView;
import com.elmevel.ai.stubs.StubPlayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Network storage servers in nasSetActivity, and their reconnect at launcher start. */
@RunWith(RobolectricTestRunner.class)
public class NasSettingsTest {

    /**
     * Moves the main looper's clock ahead and runs every task due by then; advance(0) runs only
     * tasks already due.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String ctl() {
        // SystemProperties.get gives "" for a property that was never set or was cleared.
        return SystemProperties.get("ctl.start");
    }

    private static nasSetActivity open(Intent intent) {
        ActivityController<nasSetActivity> c = Robolectric.buildActivity(nasSetActivity.class, intent);
        c.setup();
        return c.get();
    }

    /** Each row as "name link", the add row as its label. */
    private static List<String> rows(nasSetActivity a) {
        RecyclerView rv = a.findViewById(R.id.nas_recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            String label = ((TextView) row.findViewById(R.id.portalType)).getText().toString();
            // Row 0 is the add row, which has only a label. Every other row gives its name and
            // link joined by a space.
            out.add(i == 0 ? label : ((TextView) row.findViewById(R.id.serverName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.serverLink)).getText());
        }
        return out;
    }

    /** Clicks a row and returns the server dialog it opens. */
    private static Dialog clickRow(nasSetActivity a, int pos) {
        RecyclerView rv = a.findViewById(R.id.nas_recycler_view);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so pos must
        // be a row that is on screen.
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        advance(0);
        // The dialog opened by the click is the latest one shown.
        return ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog d, String name, String url, String user, String psd, boolean reconnect) {
        ((EditText) d.findViewById(R.id.server_name)).setText(name);
        ((EditText) d.findViewById(R.id.url)).setText(url);
        ((EditText) d.findViewById(R.id.name)).setText(user);
        ((EditText) d.findViewById(R.id.psd)).setText(psd);
        ((CheckBox) d.findViewById(R.id.ReconnectOnStartup)).setChecked(reconnect);
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        advance(0);
    }

    /** Clicks the eye button and types a PIN with number keys; returns the PIN dialog. */
    private static Dialog pin(Dialog d, String digits) {
        click(d, R.id.accountHide);
        Dialog p = ShadowDialog.getLatestDialog();
        p.findViewById(R.id.pinEditText).requestFocus();
        for (char ch : digits.toCharArray()) {
            // Key codes KEYCODE_0 to KEYCODE_9 are consecutive, so '7' maps to KEYCODE_0 + 7. A
            // character that is not a digit maps to some other key.
            int code = KeyEvent.KEYCODE_0 + (ch - '0');
            // A down event and an up event are sent for each digit. The PIN field was given focus
            // above, so it receives them.
            p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        advance(0);
        return p;
    }

    /** The saved servers' mount paths, in list order. */
    private static List<String> mountPaths(nasSetActivity a) throws Exception {
        JSONArray servers = new JSONObject(a.getSharedPreferences("settingNasSPF", 0)
                .getString("nas_data_list", "")).getJSONArray("servers");
        List<String> out = new ArrayList<>();
        // Starts at index 1, so entry 0 of the saved servers array is left out.
        for (int i = 1; i < servers.length(); i++) out.add(servers.getJSONObject(i).getString("mountPath"));
        return out;
    }

    private static boolean masked(Dialog d) {
        // A hidden server's link field uses a password transformation, which is what counts as
        // masked here.
        return ((EditText) d.findViewById(R.id.url)).getTransformationMethod()
                instanceof PasswordTransformationMethod;
    }

    @Test
    public void addEditMountUnmountDeleteAndKeepAcrossRestart() throws Exception {
        LauncherRun run = LauncherRun.start(new StubPlayerService("[]"));
        run.activity.findViewById(R.id.settings_icon).performClick();
        advance(0);
        DialogFragment settings = (DialogFragment) run.activity.getSupportFragmentManager()
                .findFragmentByTag("settings_dialog");
        settings.getDialog().findViewById(R.id.item_network_storage).performClick();
        // The storage item starts nasSetActivity with an intent, which the test keeps and later
        // reopens to act as a restart.
        Intent started = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(nasSetActivity.class.getName(), started.getComponent().getClassName());

        nasSetActivity nas = open(started);
        assertEquals(List.of("Add server"), rows(nas));

        Dialog add = clickRow(nas, 0);
        // The link is typed without a leading "//", and the row below shows it with "//" in front.
        fill(add, "Home NAS", "192.168.1.5/share", "alice", "secret", false);
        click(add, R.id.button_mount);
        // Mounting closes the dialog and sets ctl.start to mount_cifs.
        assertFalse(add.isShowing());
        assertEquals("mount_cifs", ctl());
        advance(2000); // the list is redrawn once the mount state is read back
        assertEquals(List.of("Add server", "Home NAS //192.168.1.5/share"), rows(nas));

        Dialog edit = clickRow(nas, 1);
        assertEquals("alice", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        assertEquals("secret", ((EditText) edit.findViewById(R.id.psd)).getText().toString());
        // This link already starts with "//", and the row shows it unchanged, with no second
        // prefix.
        fill(edit, "Office NAS", "//10.0.0.2/media", "bob", "pw2", true);
        // Cleared so the check below sees only this mount.
        SystemProperties.set("ctl.start", "");
        click(edit, R.id.button_mount);
        assertEquals("mount_cifs", ctl());
        advance(2000);
        assertEquals(List.of("Add server", "Office NAS //10.0.0.2/media"), rows(nas));

        // Restart: the list comes back from settingNasSPF, and the flagged server is mounted again.
        SystemProperties.set("ctl.start", "");
        // Reopening reads the list back from the preferences, and the server flagged to reconnect
        // sets mount_cifs again.
        nas = open(started);
        advance(0);
        assertEquals("mount_cifs", ctl());
        advance(2000);
        assertEquals(List.of("Add server", "Office NAS //10.0.0.2/media"), rows(nas));
        Dialog again = clickRow(nas, 1);
        assertTrue(((CheckBox) again.findViewById(R.id.ReconnectOnStartup)).isChecked());

        // Unmount is shown only while /mnt/net1 lists files, which no mount makes here.
        assertEquals(View.GONE, again.findViewById(R.id.button_unmount).getVisibility());
        // Although the button is gone, performClick still runs its handler, which sets
        // umount_cifs.
        click(again, R.id.button_unmount);
        assertEquals("umount_cifs", ctl());

        Dialog del = clickRow(nas, 1);
        SystemProperties.set("ctl.start", "");
        // Deleting a server also unmounts it.
        click(del, R.id.button_delete);
        assertEquals("umount_cifs", ctl());
        advance(0);
        assertEquals(List.of("Add server"), rows(nas));
        // A fresh open reads the saved list, which no longer holds the deleted server.
        assertEquals(List.of("Add server"), rows(open(started)));
    }

    @Test
    public void hideWithPinWrongPinShowAgainAndNewServerNotHidden() {
        // No intent is needed; the activity opens straight to its list.
        nasSetActivity nas = open(null);
        Dialog add = clickRow(nas, 0);
        fill(add, "Kids", "192.168.1.9/films", "kid", "pw", false);
        // With no PIN stored yet, the first PIN entry stores it under the set-PIN title and leaves
        // the link visible.
        Dialog set = pin(add, "1234"); // no PIN yet: this sets it
        assertEquals(nas.getString(R.string.setting_account_pin),
                ((TextView) set.findViewById(R.id.pinTitle)).getText().toString());
        assertFalse(set.isShowing());
        assertFalse(masked(add));
        // Entering the same PIN again hides the link.
        Dialog hide = pin(add, "1234");
        assertFalse(hide.isShowing());
        assertTrue(masked(add));
        click(add, R.id.button_mount);
        advance(2000);
        // The row for a hidden server shows asterisks in place of its link.
        assertEquals(List.of("Add server", "Kids ****************"), rows(nas));

        // Opening the hidden server's dialog, then adding another: the new one is not hidden.
        Dialog hidden = clickRow(nas, 1);
        assertTrue(masked(hidden));
        hidden.dismiss();
        Dialog second = clickRow(nas, 0);
        // The hidden state does not carry over to the dialog for a new server.
        assertFalse(masked(second));
        fill(second, "Music", "192.168.1.7/music", "", "", false);
        click(second, R.id.button_mount);
        advance(2000);
        assertEquals(List.of("Add server", "Kids ****************", "Music //192.168.1.7/music"), rows(nas));

        Dialog edit = clickRow(nas, 1);
        // A wrong PIN keeps the PIN dialog open with the error text, and the link stays masked.
        Dialog wrong = pin(edit, "9999");
        assertTrue(wrong.isShowing());
        assertEquals(nas.getString(R.string.info_pin_error),
                ((TextView) wrong.findViewById(R.id.pinInfo)).getText().toString());
        assertTrue(masked(edit));
        wrong.dismiss();
        Dialog right = pin(edit, "1234");
        assertFalse(right.isShowing());
        // The right PIN shows the link again. Mounting then saves the server as not hidden, so its
        // row shows the link.
        assertFalse(masked(edit));
        click(edit, R.id.button_mount);
        advance(2000);
        assertEquals("Kids //192.168.1.9/films", rows(nas).get(1));
    }

    @Test
    public void launcherStartMountsOnlyServersFlaggedToReconnect() throws Exception {
        nasSetActivity nas = open(null);
        Dialog add = clickRow(nas, 0);
        fill(add, "Plain", "192.168.1.5/a", "u", "p", false);
        click(add, R.id.button_mount);
        advance(2000);
        nas.finish();

        SystemProperties.set("ctl.start", "");
        LauncherRun.start(new StubPlayerService("[]")); // runs 6 s: past delayLoginNas(5000)
        advance(5000);
        // The only saved server is not flagged to reconnect, so nothing was mounted.
        assertEquals("", ctl());

        nas = open(null);
        advance(2000);
        Dialog edit = clickRow(nas, 1);
        ((CheckBox) edit.findViewById(R.id.ReconnectOnStartup)).setChecked(true);
        click(edit, R.id.button_mount);
        advance(2000);
        nas.finish();

        SystemProperties.set("ctl.start", "");
        LauncherRun.start(new StubPlayerService("[]"));
        // No advance is needed here, because start already runs the looper past the delayed
        // reconnect.
        assertEquals("mount_cifs", ctl());
    }

    @Test
    public void deletingAServerLeavesTheOthersMountPathsAndItsPendingCheck() throws Exception {
        nasSetActivity nas = open(null);
        for (String n : new String[] {"A", "B"}) {
            Dialog add = clickRow(nas, 0);
            fill(add, n, "192.168.1.5/" + n, "u", "p", false);
            click(add, R.id.button_mount);
            advance(2000);
        }
        // Row 1 is A, the first server added.
        click(clickRow(nas, 1), R.id.button_delete); // A
        advance(0);
        Dialog add = clickRow(nas, 0);
        fill(add, "C", "192.168.1.5/C", "u", "p", false);
        click(add, R.id.button_mount);
        advance(2000);
        // B is now row 1. It is mounted again with its fields left as they were.
        click(clickRow(nas, 1), R.id.button_mount); // B, edited as it is
        // B keeps its mount path, and C takes one that no server holds.
        assertEquals(List.of("/mnt/net2", "/mnt/net3"), mountPaths(nas));

        // C, the last row, deleted while the check after its mount is still pending.
        click(clickRow(nas, 2), R.id.button_mount);
        // The delete comes right after the mount, before the 2 s check runs. That check then runs
        // with the row already gone, and the list shows only B.
        click(clickRow(nas, 2), R.id.button_delete);
        advance(2000);
        assertEquals(List.of("Add server", "B //192.168.1.5/B"), rows(nas));
    }

    @Test
    public void keyOnAListWithNoRowsTakesTheDefaultPath() {
        nasRecyclerView list = new nasRecyclerView(open(null));
        // false means the key was not consumed, because the list has no rows.
        assertFalse(list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
    }
}
