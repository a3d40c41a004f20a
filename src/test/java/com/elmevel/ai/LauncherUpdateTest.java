/*
 * Runs the launcher update check through the settings dialogs against an HTTP server that the test
 * starts on a free loopback port. serve() writes the server's base URL into the version XML, so
 * that the XML's url entry points back at /app.apk on the same server. Each test sets
 * MainActivity.manualUpdateLink before opening the check. One test offers a newer versionCode,
 * confirms it, and expects a view intent for the file downloaded to the cache. The other tries
 * three links in turn and expects the no-update dialog for each. The server is stopped after every
 * test.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.stubs.StubPlayerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Launcher settings → "Launcher update" against a version file on a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherUpdateTest {

    /**
     * The bytes need not form a real package, because the test only compares what lands in the
     * cache with these bytes.
     */
    private static final byte[] APK = "not really an apk, any bytes will do".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;

    @After
    public void stopServer() {
        // The server is null when a test failed before serve() created it.
        if (server != null) server.stop(0);
    }

    @Test
    public void newerVersionOffersUpdateAndConfirmDownloadsAndInstalls() throws Exception {
        // The server offers versionCode 2 with the notes "Faster rows", which the offer dialog is
        // expected to show along with the version name. The %s placeholder becomes the server's
        // base URL.
        String base = serve("<update><versionCode>2</versionCode><versionName>1.2</versionName>"
                + "<url>%s/app.apk</url><notes>Faster rows</notes></update>");
        LauncherRun run = LauncherRun.start(new StubPlayerService("[]"));
        // The link is read only once the update item is clicked, so it can be set after the
        // launcher has started.
        MainActivity.manualUpdateLink = base + "/version.xml";

        Dialog d = openLauncherUpdate(run);
        assertEquals("Latest version: 1.2", text(d, R.id.titleTextNew));
        assertEquals("Faster rows", text(d, R.id.content));

        // Drains the activities started so far, so the next one polled is the one the confirm
        // click starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download finishes off the main thread, and await idles the looper until an install
        // intent is recorded, for up to 5 s.
        Intent install = LauncherRun.await(5, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data is a content URI served through the app's file provider from the cache, not a
        // file path.
        assertEquals("content://com.elmevel.ai.fileprovider/cache/launcher_update.apk",
                install.getData().toString());
        assertArrayEquals(APK, Files.readAllBytes(
                new File(run.activity.getCacheDir(), "launcher_update.apk").toPath()));
    }

    /** Same version, unreachable server, malformed file: each ends in the no-update dialog. */
    @Test
    public void noNewerVersionOrFailedFetchShowsNoUpdateDialog() throws Exception {
        // The server offers versionCode 1, which counts as no newer version. The other two links
        // below expect the same dialog title.
        String base = serve("<update><versionCode>1</versionCode><versionName>1.1</versionName>"
                + "<url>%s/app.apk</url><notes>Same</notes></update>");
        // Truncated XML, so the response cannot be parsed.
        server.createContext("/bad.xml", x -> respond(x, "<update><versionCode>2<".getBytes(StandardCharsets.UTF_8)));
        int closedPort;
        // Port 0 picks a free port. Closing the socket at the end of the try block leaves that
        // port with no listener, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        LauncherRun run = LauncherRun.start(new StubPlayerService("[]"));

        for (String link : new String[] {base + "/version.xml",
                "http://127.0.0.1:" + closedPort + "/version.xml", base + "/bad.xml"}) {
            MainActivity.manualUpdateLink = link;
            Dialog d = openLauncherUpdate(run);
            // The no-update dialog has no notes view, so looking up the content id gives null.
            assertNull(link, d.findViewById(R.id.content));
            assertEquals(link, "Latest version: 1.1", text(d, R.id.titleTextNew));
            // Dismissing the dialog lets the next pass wait for a newly shown dialog.
            d.dismiss();
        }
    }

    // ---- helpers ----

    /** Serves {@code xmlFormat} (with %s the server's base URL) at /version.xml and the APK bytes at /app.apk. */
    private String serve(String xmlFormat) throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] xml = String.format(xmlFormat, base).getBytes(StandardCharsets.UTF_8);
        server.createContext("/version.xml", x -> respond(x, xml));
        server.createContext("/app.apk", x -> respond(x, APK));
        server.start();
        return base;
    }

    private static void respond(com.sun.net.httpserver.HttpExchange x, byte[] body) throws java.io.IOException {
        // Sending the length first gives a fixed-length response, and closing the body stream ends
        // the exchange.
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** Top bar settings → launcher settings → launcher update; returns the dialog the check shows. */
    private static Dialog openLauncherUpdate(LauncherRun run) {
        run.activity.findViewById(R.id.settings_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fragment(run, "settings_dialog").requireView().findViewById(R.id.item_launcher_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog that is latest before the click is remembered, so the wait below accepts only
        // one shown after it.
        Dialog before = ShadowDialog.getLatestDialog();
        fragment(run, "launcher_settings").requireView().findViewById(R.id.item_launcher_update).performClick();
        // The check finishes off the main thread, so its dialog appears only after some turns of
        // the looper.
        Dialog d = LauncherRun.await(5, () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != before && latest != null && latest.isShowing() ? latest : null;
        });
        // Both settings fragments are closed, so the next call starts again from the settings
        // icon. The result dialog stays open for the caller.
        fragment(run, "launcher_settings").dismiss();
        fragment(run, "settings_dialog").dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    private static DialogFragment fragment(LauncherRun run, String tag) {
        DialogFragment f = (DialogFragment) run.activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
