package com.elmevel.ai.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.LauncherRun;
import com.elmevel.ai.R;
import com.elmevel.ai.homesections.Section;
import com.elmevel.ai.homesections.SectionAdapter;
import com.elmevel.ai.stubs.StubPlayerService;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Drives the home screen's own views for the app-row and row-action tests. */
final class Home {
    private Home() {}

    /** Installs {pkg, label} pairs and starts the launcher with the player serving {@code json}. */
    static LauncherRun start(String json, String... apps) throws Exception {
        for (int i = 0; i + 1 < apps.length; i += 2) LauncherRun.installApp(apps[i], apps[i + 1]);
        return LauncherRun.start(new StubPlayerService(json));
    }

    static RecyclerView home(LauncherRun run) {
        return run.activity.findViewById(R.id.home_recycler);
    }

    /** The on-screen holder view of row {@code id}, scrolled into view; null when not shown. */
    static View rowItem(LauncherRun run, String id) {
        RecyclerView home = home(run);
        int pos = ((SectionAdapter) home.getAdapter()).sectionPosition(id);
        if (pos < 0) return null;
        RecyclerView.ViewHolder vh = home.findViewHolderForAdapterPosition(pos);
        if (vh == null) {
            home.scrollToPosition(pos);
            idle();
            vh = home.findViewHolderForAdapterPosition(pos);
        }
        return vh.itemView;
    }

    static RecyclerView row(LauncherRun run, String id) {
        View item = rowItem(run, id);
        return item == null ? null : item.findViewById(R.id.section_row);
    }

    /** The tile labels of row {@code id}, in adapter order, as the screen shows them. */
    static List<String> tiles(LauncherRun run, String id) {
        RecyclerView row = row(run, id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
            View v = row.getLayoutManager().findViewByPosition(i);
            out.add(v == null ? null : ((TextView) v.findViewById(R.id.app_label)).getText().toString());
        }
        return out;
    }

    static View tile(LauncherRun run, String id, String label) {
        RecyclerView row = row(run, id);
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (label.equals(((TextView) v.findViewById(R.id.app_label)).getText().toString())) return v;
        }
        throw new AssertionError("no tile " + label + " in " + id);
    }

    /** Long-presses the tile {@code label} in row {@code id} and picks {@code entry} in its menu. */
    static void menu(LauncherRun run, String id, String label, String entry) {
        View tile = tile(run, id, label);
        focus(tile);
        if (!tile.performLongClick()) throw new AssertionError("long-press ignored");
        idle();
        click(withText(dialog().findViewById(R.id.context_menu_container), entry));
    }

    /** A footer tile (R.id.quick_settings, R.id.quick_group_manage), scrolled into view. */
    static View footer(LauncherRun run, int id) {
        RecyclerView home = home(run);
        home.scrollToPosition(home.getAdapter().getItemCount() - 1);
        idle();
        return run.activity.findViewById(id);
    }

    /** Focuses the first card of row {@code id} and presses LEFT, which shows the row actions. */
    static View rowActions(LauncherRun run, String id) {
        RecyclerView row = row(run, id);
        focus(row.getLayoutManager().findViewByPosition(0));
        key(run, KeyEvent.KEYCODE_DPAD_LEFT);
        return rowItem(run, id);
    }

    static List<String> rowIds(LauncherRun run) {
        List<String> out = new ArrayList<>();
        for (Section s : run.rows()) out.add(s.id());
        return out;
    }

    /**
     * Presses {@code code} on the focused view. An arrow the views leave unhandled then moves
     * focus the way the window's input stage does: focusSearch from the focused view.
     */
    static void key(LauncherRun run, int code) {
        boolean handled = run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int dir = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        View focused = run.activity.getWindow().getDecorView().findFocus();
        if (!handled && dir != 0 && focused != null) {
            View next = focused.focusSearch(dir);
            if (next != null && next != focused) next.requestFocus(dir);
        }
        idle();
    }

    static void focus(View v) {
        if (!v.requestFocus()) throw new AssertionError("cannot focus " + v);
        idle();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    /** The nearest clickable view holding a text view that reads {@code text}. */
    static View withText(View root, String text) {
        View hit = find(root, text);
        if (hit == null) throw new AssertionError("no \"" + text + "\" shown");
        while (!hit.isClickable()) hit = (View) hit.getParent();
        return hit;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The content of the plain dialog shown last (tile menu, restore list). */
    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /** The view of the dialog fragment shown under {@code tag}, or null when none is up. */
    static View fragment(LauncherRun run, String tag) {
        Fragment f = run.activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    static Intent started(LauncherRun run) {
        return shadowOf(run.activity).getNextStartedActivity();
    }

    static String str(LauncherRun run, int res) {
        return run.activity.getString(res);
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
