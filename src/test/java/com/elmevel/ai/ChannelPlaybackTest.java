/*
 * Runs the whole launcher under Robolectric against a stub player service and checks the channel
 * rows, in-launcher playback, the player status icon and the island label. Tests that stream audio
 * start a local HttpServer; the server field and the stopped flag are shared with stopServer,
 * which ends any endless streams after each test. The helpers find a section's item in the home
 * RecyclerView by id, scroll it into view, and read card names or views from its inner row. Time
 * moves only when the main looper is idled, so until steps fake time while the player's threads
 * run for real.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.capability.Capability;
import com.elmevel.ai.capability.CapabilityManager;
import com.elmevel.ai.homesections.MediaCardAdapter;
import com.elmevel.ai.homesections.SectionAdapter;
import com.elmevel.ai.stubs.StubPlayerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Channel rows, playing a card in the launcher, mirroring the external player. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPlaybackTest {

    /**
     * Shared by every test that starts a server; stopServer stops whichever one is set.
     */
    private HttpServer server;
    /**
     * Volatile because server handler threads read it to end their write loops when the test ends.
     */
    private volatile boolean stopped;

    @After
    public void stopServer() {
        stopped = true;
        if (server != null) server.stop(0);
    }

    /**
     * The rows follow the file the stub is bound to: a second launch with a different file changes
     * every row.
     */
    @Test
    public void rowsHoldTheChannelsOfTheBoundPlayersFile() throws Exception {
        LauncherRun run = LauncherRun.start(StubPlayerService.fromFile(Paths.get("stubs/channels.json")));
        assertEquals(Arrays.asList("News 24", "Sport One"), shown(run, "live"));
        assertEquals(Arrays.asList("Desert Planet"), shown(run, "vod"));
        assertEquals(Arrays.asList("Harbour Days"), shown(run, "series"));
        assertEquals(Arrays.asList("News 24", "Harbour Days"), shown(run, "favorites"));
        // The first launcher is torn down before the second one starts on the other file.
        run.controller.pause().stop().destroy();

        // The second file has no series channel, so the series row is expected to be absent and
        // shown returns null.
        Path other = Files.createTempFile("channels", ".json");
        Files.write(other, ("[" + channel("k1", "Kids Live", "live", "http://127.0.0.1:1/k", true) + ","
                + channel("m2", "Night Movie", "vod", "http://127.0.0.1:1/m", false) + "]")
                .getBytes(StandardCharsets.UTF_8));
        run = LauncherRun.start(StubPlayerService.fromFile(other));
        assertEquals(Arrays.asList("Kids Live"), shown(run, "live"));
        assertEquals(Arrays.asList("Night Movie"), shown(run, "vod"));
        assertNull(shown(run, "series"));
        assertEquals(Arrays.asList("Kids Live"), shown(run, "favorites"));
    }

    @Test
    public void okOnALiveCardPlaysItBackStopsAndItHeadsContinue() throws Exception {
        String base = serveTone();
        LauncherRun run = LauncherRun.start(new StubPlayerService("["
                + channel("a", "Alpha", "live", base + "/tone.wav", false) + ","
                + channel("b", "Bravo", "live", base + "/tone.wav", false) + "]"));
        View playerView = run.activity.findViewById(R.id.player_view);
        // The continue row is absent until something has been played.
        assertNull(run.row("continue"));

        // Plays Bravo, Alpha, then Bravo again, so the continue row must end as Bravo, Alpha.
        for (int card : new int[] {1, 0, 1}) {
            press(run, card(run, "live", card), KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("PlayerView shows on READY",
                    until(() -> playerView.getVisibility() == View.VISIBLE, 20_000));
            press(run, null, KeyEvent.KEYCODE_BACK);
            assertEquals(View.GONE, playerView.getVisibility());
            // After BACK the player is stopped and back to idle, not merely hidden.
            assertEquals(androidx.media3.common.Player.STATE_IDLE,
                    ((androidx.media3.ui.PlayerView) playerView).getPlayer().getPlaybackState());
        }
        // Replaying Bravo moves it to the front instead of adding it twice.
        assertEquals(Arrays.asList("Bravo", "Alpha"), LauncherRun.names(run.row("continue")));
    }

    @Test
    public void aStreamThatEndsLeavesThePlayerIconStoppedNotPaused() throws Exception {
        String base = serveTone();
        LauncherRun run = LauncherRun.start(new StubPlayerService("["
                + channel("s", "Short", "live", base + "/short.wav", false) + "]"));
        ImageView icon = run.activity.findViewById(R.id.player_status);
        androidx.media3.ui.PlayerView pv = run.activity.findViewById(R.id.player_view);
        press(run, card(run, "live", 0), KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("the stream ends", until(
                () -> pv.getPlayer().getPlaybackState() == androidx.media3.common.Player.STATE_ENDED, 20_000));
        // Idles once more so the status change posted to the main looper reaches the icon before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_player_stopped, drawableId(icon));
    }

    @Test
    public void closingTheLauncherLeavesThePlayerUnavailable() throws Exception {
        LauncherRun run = LauncherRun.start(StubPlayerService.fromFile(Paths.get("stubs/channels.json")));
        assertTrue(CapabilityManager.get().can(Capability.PLAYER));
        run.controller.pause().stop().destroy();
        assertFalse(CapabilityManager.get().can(Capability.PLAYER));
    }

    @Test
    public void playerCallbacksShowInTheIslandAndTheTopBarIcon() throws Exception {
        // The test keeps the stub so it can drive the player callbacks directly.
        StubPlayerService player = StubPlayerService.fromFile(Paths.get("stubs/channels.json"));
        LauncherRun run = LauncherRun.start(player);
        TextView label = run.activity.findViewById(R.id.island_label);
        ImageView icon = run.activity.findViewById(R.id.player_status);
        assertFalse(label.isShown());

        player.play("channel", "sport1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(label.isShown());
        assertEquals("▶ Sport One", label.getText().toString());
        assertEquals(R.drawable.ic_player_playing, drawableId(icon));

        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(label.isShown());
        assertEquals(R.drawable.ic_player_stopped, drawableId(icon));

        // An id that matches no channel shows the error icon and leaves the island hidden.
        player.play("channel", "no-such-id");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(label.isShown());
        assertEquals(R.drawable.ic_player_error, drawableId(icon));
    }

    @Test
    public void aStreamThatFailsToastsAndReturnsFocusHome() throws Exception {
        int closed;
        // Binds an ephemeral port and releases it at the end of the try, so connecting to it is
        // expected to be refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closed + "/gone.ts";
        LauncherRun.installApp("com.example.radio", "Radio Star"); // the home focus lands on it
        LauncherRun run = LauncherRun.start(new StubPlayerService("["
                + channel("x", "Broken", "live", url, false) + "]"));
        // The device-check dialog holds window focus; on a recognised device the launcher has it.
        ((ShadowViewRootImpl) Shadow.extract(run.activity.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Starting a stream hands focus to the (hidden) PlayerView's controls.
        press(run, card(run, "live", 0), KeyEvent.KEYCODE_DPAD_CENTER);
        // Formatting the message with an empty argument gives its fixed prefix, which the toast
        // text must start with.
        String prefix = run.activity.getString(R.string.playback_error, "");
        assertTrue("playback_error toast", until(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(prefix), 30_000));
        assertEquals(View.GONE, run.activity.findViewById(R.id.player_view).getVisibility());
        // After the failure, focus must come back to the home rows, not stay on the hidden player.
        assertTrue("focus back on the home rows", run.activity.findViewById(R.id.home_recycler).hasFocus());
    }

    @Test
    public void withNoPlayerBoundThePlayerRowsAreAbsentAndNothingFails() {
        LauncherRun.installApp("com.example.radio", "Radio Star");
        LauncherRun run = LauncherRun.start(null);
        for (String id : new String[] {"live", "vod", "series", "favorites"}) assertNull(id, shown(run, id));
        assertTrue(LauncherRun.names(run.row("apps")).contains("Radio Star"));
        assertFalse(run.activity.isFinishing());
    }

    /** A favourite dropped while its logo still loads: the card it leaves keeps no stale logo. */
    @Test
    public void aLateLogoDoesNotLandOnTheCardThatReplacedItsChannel() throws Exception {
        // The logo handler waits on release, so the logo arrives only after the favourites row has
        // been refreshed.
        CountDownLatch release = new CountDownLatch(1);
        // Counted down when the handler finishes, so the test knows the late response has been
        // sent.
        CountDownLatch served = new CountDownLatch(1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool keeps the blocked logo request from holding up other requests to the server.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                release.await();
                ex.sendResponseHeaders(200, png.size());
                ex.getResponseBody().write(png.toByteArray());
                ex.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            served.countDown();
        });
        server.start();
        String logo = "http://127.0.0.1:" + server.getAddress().getPort() + "/late-logo.png";
        StubPlayerService player = new StubPlayerService("[{\"id\":\"a\",\"name\":\"Alpha\",\"logoUrl\":\""
                + logo + "\",\"streamType\":\"live\",\"favourite\":true},"
                + channel("b", "Bravo", "live", "http://127.0.0.1:1/b", true) + "]");
        LauncherRun run = LauncherRun.start(player);
        assertEquals(Arrays.asList("Alpha", "Bravo"), shown(run, "favorites"));

        // The player app drops Alpha from its favourites; HOME refreshes the rows.
        player.removeFavorite("a");
        // A HOME intent makes the launcher refresh its rows from the player.
        run.controller.newIntent(LauncherRun.homeIntent());
        run.settle();
        assertEquals(Arrays.asList("Bravo"), shown(run, "favorites"));
        release.countDown();
        assertTrue(served.await(10, TimeUnit.SECONDS));
        // Lets the late logo's delivery run before the card that now shows Bravo is checked.
        run.settle();
        ImageView image = card(run, "favorites", 0).findViewById(R.id.card_image);
        // Bravo has an empty logo URL, so its card must still show the transparent placeholder and
        // not Alpha's late logo.
        assertEquals(android.R.color.transparent, drawableId(image));
    }

    /** Focus moving along a row while its titles fade in leaves them fully shown, in place. */
    @Test
    public void titlesEndFullyShownWhenFocusMovesOnDuringTheirFadeIn() throws Exception {
        LauncherRun run = LauncherRun.start(new StubPlayerService("["
                + channel("a", "Alpha", "live", "http://127.0.0.1:1/a", false) + ","
                + channel("b", "Bravo", "live", "http://127.0.0.1:1/b", false) + ","
                + channel("m", "Movie", "vod", "http://127.0.0.1:1/m", false) + "]"));
        View movie = card(run, "vod", 0);
        View alpha = card(run, "live", 0);
        View bravo = card(run, "live", 1);
        // Focus starts in another row so that moving into the live row starts its title fade-in.
        assertTrue(movie.requestFocus());
        run.settle();
        // No frame runs between the two moves, so Alpha's fade-in is still under way.
        assertTrue(alpha.requestFocus());
        assertTrue(bravo.requestFocus());
        run.settle();
        TextView title = rowItem(run, "live").findViewById(R.id.section_title1);
        assertEquals("Bravo", title.getText().toString());
        assertEquals(1f, title.getAlpha(), 0f);
        assertEquals(0f, title.getTranslationY(), 0f);
    }

    // ---- helpers ----

    private static String channel(String id, String name, String type, String url, boolean fav) {
        // Builds one channel's JSON by concatenation, with an empty logo URL and no escaping, so
        // names and URLs must not contain quotes.
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"logoUrl\":\"\",\"streamType\":\""
                + type + "\",\"streamUrl\":\"" + url + "\",\"favourite\":" + fav + "}";
    }

    /**
     * Serves /tone.wav as an endless live stream of silent 8 kHz 16-bit mono PCM WAV (the
     * shadowed AudioTrack plays whatever it is given at once, so a finite file ends at once), and
     * /short.wav as the same stream cut after two seconds; 404 elsewhere.
     */
    private String serveTone() throws Exception {
        // A 44-byte little-endian RIFF header: PCM, one channel, 8000 Hz, 16000 bytes per second,
        // 2 bytes per frame, 16 bits.
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(0x7fffff00).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(0x7ffffe00);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            boolean cut = ex.getRequestURI().getPath().equals("/short.wav");
            boolean ok = cut || ex.getRequestURI().getPath().equals("/tone.wav");
            // A length of 0 makes HttpServer send a body of open length; -1 sends a 404 with no
            // body.
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? 0 : -1);
            try (java.io.OutputStream out = ex.getResponseBody()) {
                // The cut stream's header gives its real data size, so the player knows where it ends.
                if (ok) out.write(!cut ? b.array() : ByteBuffer.wrap(b.array().clone())
                        .order(ByteOrder.LITTLE_ENDIAN).putInt(40, 20 * 1600).array());
                // Each 1600-byte chunk is 100 ms of audio at 16000 bytes per second; the cut
                // stream stops after 20 chunks, which is 32000 bytes or two seconds, matching the
                // size written at offset 40.
                for (int n = 0; ok && !stopped && (!cut || n < 20); n++) {
                    out.write(new byte[1600]);
                    out.flush();
                    // The short pause between chunks keeps the stream flowing, and each pass
                    // checks stopped so the loop ends once the test is over.
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException closedByThePlayer) {
                // the player stopped reading
            }
        });
        server.start();
        // The port is the one the system chose, since the server was bound to port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper in 100 ms steps of fake time, letting the player's threads work. */
    private static boolean until(BooleanSupplier done, int maxMs) throws InterruptedException {
        // With maxMs of 20000 this makes at most 200 steps of 100 ms fake time, each with a 10 ms
        // real sleep so background threads can make progress.
        for (int t = 0; t < maxMs && !done.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition met on the last step still counts.
        return done.getAsBoolean();
    }

    /** A key press (down and up) to the activity, after focusing {@code target} when given. */
    private static void press(LauncherRun run, View target, int key) {
        // Fails the test when the target cannot take focus, so the key never goes somewhere
        // unexpected.
        if (target != null) assertTrue(target.requestFocus());
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // Runs what the key handling posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View rowItem(LauncherRun run, String sectionId) {
        RecyclerView home = run.activity.findViewById(R.id.home_recycler);
        // A negative position means the section is not in the home list.
        int pos = ((SectionAdapter) home.getAdapter()).sectionPosition(sectionId);
        if (pos < 0) return null;
        // The item must be scrolled into view first, because only laid-out items have a view
        // holder.
        home.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static RecyclerView rowView(LauncherRun run, String sectionId) {
        View item = rowItem(run, sectionId);
        // The section's inner RecyclerView holds its cards.
        return item == null ? null : item.findViewById(R.id.section_row);
    }

    /** Card names of a row as the home screen shows it; null when the row is not shown. */
    private static List<String> shown(LauncherRun run, String sectionId) {
        RecyclerView row = rowView(run, sectionId);
        if (row == null) return null;
        MediaCardAdapter a = (MediaCardAdapter) row.getAdapter();
        List<String> out = new ArrayList<>();
        // Names come from the adapter, so cards that are not laid out are counted too.
        for (int i = 0; i < a.getItemCount(); i++) out.add(a.nameAt(i));
        return out;
    }

    private static View card(LauncherRun run, String sectionId, int i) {
        RecyclerView row = rowView(run, sectionId);
        // Scrolls the card into view and idles so layout runs before the view is looked up by
        // position.
        row.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        return row.getLayoutManager().findViewByPosition(i);
    }

    private static int drawableId(ImageView v) {
        // Reads the resource id the drawable was created from, through Robolectric's shadow.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

}
