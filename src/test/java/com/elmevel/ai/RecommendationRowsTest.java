/*
 * Robolectric tests that put preview channels and programs into a stub TV provider through the
 * content resolver, as publishing apps would, then start the launcher and read its home screen's
 * recommendation rows. Each test does its inserts and package-manager setup first and starts the
 * launcher afterwards. It then checks row titles, card names, stream types, card view types and
 * what opening a card starts. The view helpers scroll the home RecyclerView one position at a time
 * and idle the main looper, so each view holder is bound before it is read. pressOk and the
 * group-management helpers drive key presses and clicks.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.PreviewPrograms;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.homesections.MediaCardAdapter;
import com.elmevel.ai.homesections.Section;
import com.elmevel.ai.model.Channel;
import com.elmevel.ai.stubs.StubTvProvider;
import com.elmevel.ai.topbar.GroupManagePanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Recommendation rows from the TV provider's preview channels, and opening one. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationRowsTest {

    /**
     * Publishing app packages. A test that never installs FILMS sees the bare package name in row
     * titles, as in "com.example.films · Mix".
     */
    private static final String FILMS = "com.example.films";
    private static final String NEWS = "com.example.news";
    /** The tvprovider library's ASPECT_RATIO_MOVIE_POSTER; the platform's TvContract lacks it. */
    private static final int MOVIE_POSTER = 5;

    /**
     * Covers three steps: building rows from two apps' preview channels, opening a card with and
     * without an app that can handle it, and switching a row off from group management.
     */
    @Test
    public void previewChannelsBecomeRowsThatOpenTheirPrograms() {
        StubTvProvider.register();
        LauncherRun.installApp(FILMS, "Films");
        LauncherRun.installApp(NEWS, "News Now");
        installPlayerViewer();
        // Each helper returns the provider's id for the new channel, which the following program
        // inserts attach to.
        long films = channel(FILMS, "Top Picks", "picks");
        program(films, "Film A", PreviewPrograms.TYPE_MOVIE, PreviewPrograms.ASPECT_RATIO_2_3,
                null, "http://img/a.jpg", null, "intent:http://films.example/a#Intent;action=android.intent.action.VIEW;end");
        program(films, "Film B", PreviewPrograms.TYPE_MOVIE, PreviewPrograms.ASPECT_RATIO_2_3,
                null, "http://img/b.jpg", null, "intent:http://films.example/b#Intent;action=android.intent.action.VIEW;end");
        long news = channel(NEWS, "News Now", "main");
        // No type and no aspect ratio. The intent names a component in a package that is never
        // installed, so the launcher has nothing to open.
        program(news, "Headline", PreviewPrograms.TYPE_CLIP, -1, null, null, null,
                "intent:#Intent;component=com.example.gone/.Play;end");

        LauncherRun run = LauncherRun.start(null);

        Map<String, List<String>> rows = recommendationRows(run);
        // A title joins the app label and the channel name, as in "Films · Top Picks". NEWS has
        // the same label and channel name, "News Now", and is expected to show it once only.
        assertEquals(Arrays.asList("Films · Top Picks", "News Now"), new ArrayList<>(rows.keySet()));
        assertEquals(Arrays.asList("Film A", "Film B"), rows.get("Films · Top Picks"));
        assertEquals(Collections.singletonList("Headline"), rows.get("News Now"));

        // OK on "Film A": the player package handles the program's intent, so it goes there.
        pressOk(run, card(run, "Films · Top Picks", 0));
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so the
        // next check sees only later starts.
        Intent started = shadowOf(run.activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LauncherRun.PLAYER_PACKAGE, started.getPackage());
        // The data is the http link parsed from Film A's intent URI, which shows the started
        // intent keeps the program's target.
        assertEquals("http://films.example/a", started.getDataString());

        // OK on "Headline": its target is installed nowhere.
        pressOk(run, card(run, "News Now", 0));
        // Nothing is queued, so the launcher reports the failure with the cannot-open toast
        // instead.
        assertNull(shadowOf(run.activity).getNextStartedActivity());
        assertEquals(run.activity.getString(R.string.cannot_open_recommendation),
                ShadowToast.getTextOfLatestToast());

        // Group management lists both channels; switching one off removes its row.
        LinearLayout list = openGroupManage(run);
        View newsSwitch = switchRow(list, "News Now");
        assertNotNull(switchRow(list, "Films · Top Picks"));
        // The click goes to the whole switch row, not to its CompoundButton child.
        newsSwitch.performClick();
        // Lets the home list rebuild before the rows are read again.
        run.settle();
        assertEquals(Collections.singletonList("Films · Top Picks"),
                new ArrayList<>(recommendationRows(run).keySet()));
    }

    /**
     * StubTvProvider.register is never called here, so the launcher runs with no TV provider
     * behind it.
     */
    @Test
    public void withoutProviderThereAreNoRecommendationRows() {
        LauncherRun.installApp(FILMS, "Films");
        LauncherRun run = LauncherRun.start(null);
        assertTrue(recommendationRows(run).isEmpty());
        // The apps row is still built, so a missing provider only drops the recommendation rows.
        assertNotNull(run.row("apps"));
    }

    /** Program type wins over aspect ratio; live prefers the logo, vod and series the poster. */
    @Test
    public void streamTypeAndImageFollowProgramTypeAndAspectRatio() {
        StubTvProvider.register();
        // Row ids are "recommendations_" + package + "::" + the channel's internal provider id,
        // which is the key row(...) uses below.
        long ch = channel(FILMS, "Mix", "mix");
        program(ch, "Episode", PreviewPrograms.TYPE_TV_EPISODE, PreviewPrograms.ASPECT_RATIO_16_9,
                "http://logo/e", "http://poster/e", "http://thumb/e", "intent:#Intent;end");
        program(ch, "Channel", PreviewPrograms.TYPE_CHANNEL, PreviewPrograms.ASPECT_RATIO_2_3,
                "http://logo/c", "http://poster/c", null, "intent:#Intent;end");
        program(ch, "Poster", PreviewPrograms.TYPE_MOVIE, MOVIE_POSTER,
                "http://logo/p", "http://poster/p", null, "intent:#Intent;end");
        program(ch, "Wide", PreviewPrograms.TYPE_MOVIE, PreviewPrograms.ASPECT_RATIO_16_9,
                null, "http://poster/w", "http://thumb/w", "intent:#Intent;end");
        // No type and no aspect ratio, and only a thumbnail.
        program(ch, "Bare", -1, -1, null, null, "http://thumb/b", "intent:#Intent;end");
        program(ch, "Film", PreviewPrograms.TYPE_MOVIE, PreviewPrograms.ASPECT_RATIO_2_3,
                "http://logo/f", null, "http://thumb/f", "intent:#Intent;end");

        LauncherRun run = LauncherRun.start(null);

        List<String> got = new ArrayList<>();
        for (Channel c : run.row("recommendations_" + FILMS + "::mix").items()) {
            // logoUrl holds whichever image the launcher picked, so each entry below shows the
            // chosen stream type and image together.
            got.add(c.name + " " + c.streamType + " " + c.logoUrl);
        }
        // Traced: Episode is a TV episode, so series, and it takes the poster. Channel is live and
        // takes the logo. Poster and Film are movies with poster-shaped ratios, so vod. Wide is a
        // movie with a 16:9 ratio and is expected live; it has no logo, so it takes the poster.
        // Bare has no type, so live, and takes its only image, the thumbnail. Film has no poster,
        // so vod falls back to the thumbnail.
        assertEquals(Arrays.asList(
                "Episode series http://poster/e",
                "Channel live http://logo/c",
                "Poster vod http://poster/p",
                "Wide live http://poster/w",
                "Bare live http://thumb/b",
                "Film vod http://thumb/f"), got);
        // Live programs get the landscape card, the others the poster card.
        RecyclerView row = rowView(run, FILMS + " · Mix");
        assertNotNull(row);
        // Positions 1 and 3 are live, 2 is vod, and 0 is series. Live differs from vod, live
        // matches live, and series shares the poster card with vod.
        assertNotEquals(row.getAdapter().getItemViewType(1), row.getAdapter().getItemViewType(2));
        assertEquals(row.getAdapter().getItemViewType(1), row.getAdapter().getItemViewType(3));
        assertEquals(row.getAdapter().getItemViewType(0), row.getAdapter().getItemViewType(2));
    }

    /** Channels of other types, channels with no (titled) programs give no row; an id falls back
     *  to the channel id when the publisher gave no internal id. */
    @Test
    public void onlyPreviewChannelsWithTitledProgramsGetRows() {
        // Only the last channel qualifies. Empty has no programs, Untitled's only program has a
        // null title, and Tuner is TYPE_OTHER rather than a preview channel.
        StubTvProvider.register();
        LauncherRun.installApp(NEWS, "News Now");
        channel(FILMS, "Empty", "empty");
        long untitled = channel(FILMS, "Untitled", "untitled");
        program(untitled, null, PreviewPrograms.TYPE_CLIP, -1, null, null, null, "intent:#Intent;end");
        ContentValues other = new ContentValues();
        other.put(Channels.COLUMN_PACKAGE_NAME, FILMS);
        other.put(Channels.COLUMN_TYPE, Channels.TYPE_OTHER);
        other.put(Channels.COLUMN_DISPLAY_NAME, "Tuner");
        long tuner = ContentUris.parseId(resolver().insert(Channels.CONTENT_URI, other));
        program(tuner, "Tuned", PreviewPrograms.TYPE_CLIP, -1, null, null, null, "intent:#Intent;end");
        // Empty display name and null internal id. Its id therefore falls back to "ch" plus the
        // channel id, and its title is just the app label.
        long plain = channel(NEWS, "", null);
        program(plain, "Story", PreviewPrograms.TYPE_CLIP, -1, null, null, null, "intent:#Intent;end");

        LauncherRun run = LauncherRun.start(null);

        List<String> ids = new ArrayList<>();
        for (Section s : run.rows()) if (s.id().startsWith("recommendations")) ids.add(s.id());
        // Only this one row appears among all recommendation rows, and its id ends in "::ch" plus
        // the provider's channel id.
        assertEquals(Collections.singletonList("recommendations_" + NEWS + "::ch" + plain), ids);
        assertEquals(Collections.singletonList("News Now"), new ArrayList<>(recommendationRows(run).keySet()));
    }

    /** A hidden channel has no row, is listed switched off, and switching it on brings it back. */
    @Test
    public void hiddenChannelStaysOffUntilSwitchedOn() {
        StubTvProvider.register();
        long films = channel(FILMS, "Top Picks", "picks");
        program(films, "Film A", PreviewPrograms.TYPE_MOVIE, -1, null, null, null, "intent:#Intent;end");
        long news = channel(NEWS, "Daily", "daily");
        program(news, "Headline", PreviewPrograms.TYPE_CLIP, -1, null, null, null, "intent:#Intent;end");
        // The row id is hidden before the launcher starts, so the first build already leaves it
        // out.
        GroupManagePanel.hideGroup(RuntimeEnvironment.getApplication(), "recommendations_" + NEWS + "::daily");

        LauncherRun run = LauncherRun.start(null);
        assertEquals(Collections.singletonList(FILMS + " · Top Picks"),
                new ArrayList<>(recommendationRows(run).keySet()));

        LinearLayout list = openGroupManage(run);
        // Neither app is installed here, so titles use package names. Child 0 of a switch row is
        // its label and child 1 its switch.
        ViewGroup newsRow = switchRow(list, NEWS + " · Daily");
        assertFalse(((CompoundButton) newsRow.getChildAt(1)).isChecked());
        assertTrue(((CompoundButton) switchRow(list, FILMS + " · Top Picks").getChildAt(1)).isChecked());
        newsRow.performClick();
        run.settle();
        // The row comes back after the Films row, so order follows the channels' provider order,
        // not the order rows were switched on.
        assertEquals(Arrays.asList(FILMS + " · Top Picks", NEWS + " · Daily"),
                new ArrayList<>(recommendationRows(run).keySet()));
    }

    // ---- publishing apps' inserts ----

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Always inserts a TYPE_PREVIEW channel. A null internalId is stored as null, which triggers
     * the id fallback above. Returns the id parsed from the inserted row's URI.
     */
    private static long channel(String pkg, String name, String internalId) {
        ContentValues v = new ContentValues();
        v.put(Channels.COLUMN_PACKAGE_NAME, pkg);
        v.put(Channels.COLUMN_TYPE, Channels.TYPE_PREVIEW);
        v.put(Channels.COLUMN_DISPLAY_NAME, name);
        v.put(Channels.COLUMN_INTERNAL_PROVIDER_ID, internalId);
        return ContentUris.parseId(resolver().insert(Channels.CONTENT_URI, v));
    }

    private static void program(long channelId, String title, int type, int aspect,
                                String logo, String poster, String thumb, String intentUri) {
        ContentValues v = new ContentValues();
        v.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
        v.put(PreviewPrograms.COLUMN_TITLE, title);
        // A negative type or aspect ratio stores null, the same as a publisher that never set the
        // column.
        v.put(PreviewPrograms.COLUMN_TYPE, type < 0 ? null : type);
        v.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, aspect < 0 ? null : aspect);
        v.put(PreviewPrograms.COLUMN_LOGO_URI, logo);
        v.put(PreviewPrograms.COLUMN_POSTER_ART_URI, poster);
        v.put(PreviewPrograms.COLUMN_THUMBNAIL_URI, thumb);
        v.put(PreviewPrograms.COLUMN_INTENT_URI, intentUri);
        // The program row is the only result; nothing is returned because no test reads program
        // ids.
        resolver().insert(PreviewPrograms.CONTENT_URI, v);
    }

    /** The player app with an activity that views http links. */
    private static void installPlayerViewer() {
        LauncherRun.installApp(LauncherRun.PLAYER_PACKAGE, "Player");
        ComponentName cn = new ComponentName(LauncherRun.PLAYER_PACKAGE, LauncherRun.PLAYER_PACKAGE + ".View");
        ShadowPackageManager pm =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Marked exported so intent resolution may hand it to another app's activity.
        pm.addActivityIfNotPresent(cn).exported = true;
        // Matches an implicit VIEW intent with http data, like Film A's. The DEFAULT category is
        // what implicit activity starts require to match.
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("http");
        pm.addIntentFilterForActivity(cn, f);
    }

    // ---- the launcher's views ----

    private static void idle() {
        // Advances the main looper clock by 100 ms, running posted work and anything delayed up to
        // that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Title -> card names of each recommendation row on the home screen, top to bottom. */
    private static Map<String, List<String>> recommendationRows(LauncherRun run) {
        // A LinkedHashMap keeps rows in top-to-bottom order, which the key-list assertions rely
        // on.
        Map<String, List<String>> out = new LinkedHashMap<>();
        RecyclerView home = run.activity.findViewById(R.id.home_recycler);
        for (int p = 0; p < home.getAdapter().getItemCount(); p++) {
            // Positions whose view holder is still not bound after scrolling return null and are
            // skipped.
            View item = itemAt(home, p);
            RecyclerView row = item == null ? null : item.findViewById(R.id.section_row);
            if (row == null || !(row.getAdapter() instanceof MediaCardAdapter)) continue;
            // Only adapters whose class simple name starts with "Recommendation" count, so other
            // rows that also use MediaCardAdapter are left out.
            if (!row.getAdapter().getClass().getSimpleName().startsWith("Recommendation")) continue;
            MediaCardAdapter cards = (MediaCardAdapter) row.getAdapter();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < cards.getItemCount(); i++) names.add(cards.nameAt(i));
            out.put(((TextView) item.findViewById(R.id.section_title)).getText().toString(), names);
        }
        return out;
    }

    private static View itemAt(RecyclerView home, int position) {
        // A RecyclerView only has holders for laid-out positions. Scrolling and then idling lets
        // it bind this one, otherwise findViewHolderForAdapterPosition returns null.
        home.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder vh = home.findViewHolderForAdapterPosition(position);
        return vh == null ? null : vh.itemView;
    }

    private static RecyclerView rowView(LauncherRun run, String title) {
        RecyclerView home = run.activity.findViewById(R.id.home_recycler);
        for (int p = 0; p < home.getAdapter().getItemCount(); p++) {
            View item = itemAt(home, p);
            TextView t = item == null ? null : item.findViewById(R.id.section_title);
            // contentEquals compares the wanted title with the TextView's CharSequence without
            // needing a String. The first matching row wins.
            if (t != null && title.contentEquals(t.getText())) return item.findViewById(R.id.section_row);
        }
        return null;
    }

    private static View card(LauncherRun run, String rowTitle, int index) {
        RecyclerView row = rowView(run, rowTitle);
        row.scrollToPosition(index);
        idle();
        // Expects the row to exist and the card to be bound after the scroll; otherwise this
        // throws and fails the test.
        return row.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Focuses {@code view} and presses OK (D-pad centre) on the activity. */
    private static void pressOk(LauncherRun run, View view) {
        // OK goes to the focused view, so a card that refuses focus would make the key press land
        // elsewhere.
        assertTrue(view.requestFocus());
        idle();
        // A DOWN then UP pair is sent because a focused view acts on D-pad centre on key up, after
        // marking itself pressed on key down.
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
    }

    /** Opens group management from the footer tile under the last row; returns its list. */
    private static LinearLayout openGroupManage(LauncherRun run) {
        RecyclerView home = run.activity.findViewById(R.id.home_recycler);
        // The footer holding the group-management tile is the last adapter position.
        View footer = itemAt(home, home.getAdapter().getItemCount() - 1);
        footer.findViewById(R.id.quick_group_manage).performClick();
        run.settle();
        DialogFragment dialog = (DialogFragment) run.activity.getSupportFragmentManager()
                .findFragmentByTag("group_manage");
        // Switch rows are the direct children of this container.
        return dialog.getView().findViewById(R.id.group_list_container);
    }

    /**
     * Matches on child 0, the label. Returns null when no row has that title, so callers can
     * assert presence.
     */
    private static ViewGroup switchRow(LinearLayout list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (title.contentEquals(((TextView) row.getChildAt(0)).getText())) return row;
        }
        return null;
    }
}
