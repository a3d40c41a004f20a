/*
 * Tests the message centre against a local HTTP server that replies with the body field. The
 * handler reads that field on every request, so a test can change the messages between syncs.
 * Setup points MainActivity.MESSAGE_URL at the server before the launcher starts.
 * startMessageCentre then finds the TopBarView, loads MessageStore, wires the message click and
 * the badge, and ends with a first sync. The helpers read state from three places: ids() from
 * MessageStore, with read messages marked, titles() from the list's rows, and badge() from the
 * badge view, which reads as empty while hidden.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.model.Message;
import com.elmevel.ai.stubs.StubPlayerService;
import com.elmevel.ai.topbar.MessageListDialog;
import com.elmevel.ai.topbar.MessageStore;
import com.elmevel.ai.topbar.TopBarView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The message centre, started behind the device check as initMessage starts it. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    private HttpServer server;
    /**
     * volatile because the server's handler thread reads the field while the test thread writes
     * it.
     */
    private volatile String body;
    private LauncherRun run;
    private TopBarView topBar;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/messages.json", ex -> {
            // body has to be set before any sync reaches the server, or getBytes is called on
            // null.
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        MainActivity.MESSAGE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/messages.json";
        MainActivity.FILE_NAME = "messages.json";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String messages(String... entries) {
        StringBuilder sb = new StringBuilder("{\"messages\":[");
        for (int i = 0; i < entries.length; i++) {
            // Each entry is "id:title", so "m2:New apps" gives id m2 and title "New apps". Only
            // the text before a second colon would be used as the title.
            String[] p = entries[i].split(":");
            if (i > 0) sb.append(',');
            // Every message gets type SYSTEM, the same timestamp, and the content "body of " plus
            // its title, which the detail view check reads back.
            sb.append("{\"id\":\"").append(p[0]).append("\",\"type\":\"SYSTEM\",\"title\":\"")
                    .append(p[1]).append("\",\"content\":\"body of ").append(p[1])
                    .append("\",\"timestamp\":1700000000000}");
        }
        return sb.append("]}").toString();
    }

    /** The launcher, then the message centre as MainActivity.initMessage wires it. */
    private void startMessageCentre() throws Exception {
        run = LauncherRun.start(new StubPlayerService("[]"));
        View v = run.activity.findViewById(R.id.message_wrapper);
        while (!(v instanceof TopBarView)) v = (View) v.getParent();
        topBar = (TopBarView) v;
        // The store is initialised before it loads. The badge is then set from the stored count
        // before the first network sync.
        MessageStore.init(run.activity);
        MessageStore.load();
        topBar.setOnMessageClick(() -> {
            MessageListDialog dialog = new MessageListDialog();
            dialog.setOnBadgeRefresh(() -> topBar.setUnreadBadge(MessageStore.unreadCount()));
            dialog.show(run.activity.getSupportFragmentManager(), "message_list");
        });
        topBar.setUnreadBadge(MessageStore.unreadCount());
        sync();
    }

    private void sync() {
        AtomicBoolean done = new AtomicBoolean();
        // The callback has to run when a sync ends, even one whose fetch failed. The
        // unreachable-server test relies on this, because otherwise await would throw.
        MessageStore.sync(() -> {
            topBar.setUnreadBadge(MessageStore.unreadCount());
            done.set(true);
        });
        // await stops only on a non-null value, so the flag itself is returned once it is set,
        // with 15 s allowed.
        LauncherRun.await(15, () -> done.get() ? done : null);
    }

    private String badge() {
        TextView b = run.activity.findViewById(R.id.message_badge);
        // A hidden badge reads as "", which is what the delete-all check expects.
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    private static List<String> ids() {
        List<String> out = new ArrayList<>();
        for (Message m : MessageStore.list()) out.add(m.id + (m.read ? "(read)" : ""));
        return out;
    }

    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Only the rows the RecyclerView has as children are read, in child order.
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.msg_title)).getText().toString());
        }
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncedMessagesListOpenDeleteAndDeleteAll() throws Exception {
        body = messages("m1:Welcome", "m2:New apps", "m3:Maintenance");
        startMessageCentre();
        // Three unread messages give the badge "3".
        assertEquals("3", badge());

        View button = run.activity.findViewById(R.id.message_wrapper);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
        DialogFragment list = (DialogFragment) run.activity.getSupportFragmentManager()
                .findFragmentByTag("message_list");
        RecyclerView rv = list.getDialog().findViewById(R.id.message_list);
        assertEquals(List.of("Welcome", "New apps", "Maintenance"), titles(rv));

        // Child 1 is "New apps" (m2). Opening it marks m2 read, so the unread count drops from 3
        // to 2.
        rv.getChildAt(1).performClick();
        idle();
        DialogFragment detail = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("msg_detail");
        View d = detail.getDialog().getWindow().getDecorView();
        assertEquals("New apps", ((TextView) d.findViewById(R.id.detail_title)).getText().toString());
        assertEquals("body of New apps", ((TextView) d.findViewById(R.id.detail_content)).getText().toString());
        assertEquals(List.of("m1", "m2(read)", "m3"), ids());
        assertEquals("2", badge());

        d.findViewById(R.id.btn_delete_single).performClick();
        idle();
        assertEquals(List.of("m1", "m3"), ids());
        // The open list drops the deleted row without being reopened.
        assertEquals(List.of("Welcome", "Maintenance"), titles(rv));

        sync(); // the same remote list again: nothing doubled, the deleted one stays deleted
        assertEquals(List.of("m1", "m3"), ids());
        assertEquals("2", badge());

        list.getDialog().findViewById(R.id.btn_delete_all).performClick();
        idle();
        assertTrue(MessageStore.list().isEmpty());
        assertEquals("", badge());
        // Deleting all messages also closes the list dialog.
        assertNull(run.activity.getSupportFragmentManager().findFragmentByTag("message_list"));
        sync();
        // A sync after delete-all adds nothing back, although the server still returns all three
        // messages.
        assertTrue(MessageStore.list().isEmpty());
    }

    @Test
    public void recreatingTheLauncherWithTheDetailOpenClosesTheDetail() throws Exception {
        body = messages("m1:Welcome", "m2:New apps");
        startMessageCentre();
        run.activity.findViewById(R.id.message_wrapper).performClick();
        idle();
        DialogFragment list = (DialogFragment) run.activity.getSupportFragmentManager()
                .findFragmentByTag("message_list");
        ((RecyclerView) list.getDialog().findViewById(R.id.message_list)).getChildAt(0).performClick();
        idle();

        run.controller.recreate(); // a configuration change, as rotating the device makes
        idle();
        list = (DialogFragment) run.controller.get().getSupportFragmentManager().findFragmentByTag("message_list");
        // After recreation the list dialog comes back with its rows, but the detail dialog inside
        // it does not.
        assertNull(list.getChildFragmentManager().findFragmentByTag("msg_detail"));
        assertEquals(List.of("Welcome", "New apps"),
                titles(list.getDialog().findViewById(R.id.message_list)));
    }

    @Test
    public void readStateSurvivesSyncAndReloadAndUnreachableServerKeepsMessages() throws Exception {
        body = messages("m1:Welcome", "m2:New apps");
        startMessageCentre();
        // Marks m1 read directly through the store, without the UI.
        MessageStore.markRead(MessageStore.list().get(0));

        body = messages("m1:Welcome", "m2:New apps", "m4:Update");
        sync();
        // The new m4 is added after the messages already held, and m1 stays read, so the badge
        // counts only m2 and m4.
        assertEquals(List.of("m1(read)", "m2", "m4"), ids());
        assertEquals("2", badge());

        MessageStore.load(); // as the next start does, from the files dir
        assertEquals(List.of("m1(read)", "m2", "m4"), ids());

        // With the server stopped, the next fetch fails and the store keeps the messages it had.
        server.stop(0);
        sync();
        assertEquals(List.of("m1(read)", "m2", "m4"), ids());
        assertEquals("2", badge());
        assertFalse(MessageStore.list().isEmpty());
    }
}
