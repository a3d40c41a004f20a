/*
 * These tests cover wallpaper selection through the settings dialogs: app resources, an image in a
 * USB folder, and the system default. Each asserts the background ImageView's colour both right
 * away and after restart(), which destroys the activity and starts a new one, so the choice must
 * come back from state kept across runs. The USB tests create a folder under a scan path, and
 * @After removes it again. A further test serves a PNG from a local HttpServer to check that
 * transparency survives a logo's disk-cache round trip.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elmevel.ai.mediaassets.MediaAssetsManager;
import com.elmevel.ai.stubs.StubPlayerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** Wallpaper: app resources, a USB image and the system default, each restored at start. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /** A USB scan path of MainActivity.USB_SCAN_PATHS; the tests make a folder under it. */
    private static final File USB = new File("/mnt/usb_storage");
    /**
     * A dedicated folder, so cleanup deletes only files the tests made.
     */
    private final File folder = new File(USB, "i5b-wallpaper-test");
    /**
     * Records whether the USB root itself had to be created, so cleanup removes it only in that
     * case and leaves an existing one alone.
     */
    private boolean madeUsb;

    @After
    public void removeUsbFolder() {
        // listFiles returns null when the folder does not exist. That happens in tests that never
        // call makeFolder, and after the USB test has already cleaned up before @After runs. Files
        // go first because File.delete does not remove a non-empty directory.
        File[] files = folder.listFiles();
        if (files != null) for (File f : files) f.delete();
        folder.delete();
        if (madeUsb) USB.delete();
    }

    private void makeFolder() {
        madeUsb = !USB.exists();
        // mkdirs returns false when the folder already exists, for example left over from an
        // earlier run, so isDirectory accepts that case.
        assertTrue("cannot create " + folder, folder.mkdirs() || folder.isDirectory());
    }

    private static LauncherRun start() throws Exception {
        return LauncherRun.start(new StubPlayerService("[]"));
    }

    /** Settings → launcher settings → wallpaper; returns the launcher settings dialog. */
    private static Dialog openWallpaperPanel(LauncherRun run) throws Exception {
        // performClick returns true only when a click listener is attached, so this also asserts
        // that the icon is wired.
        assertTrue(run.activity.findViewById(R.id.settings_icon).performClick());
        run.settle();
        DialogFragment rail = (DialogFragment) run.activity.getSupportFragmentManager()
                .findFragmentByTag("settings_dialog");
        assertTrue(rail.requireDialog().findViewById(R.id.item_launcher_settings).performClick());
        run.settle();
        // Opening the launcher settings entry adds a second dialog fragment, tagged
        // "launcher_settings", and its dialog hosts the wallpaper panel.
        Dialog host = ((DialogFragment) run.activity.getSupportFragmentManager()
                .findFragmentByTag("launcher_settings")).requireDialog();
        click(run, host.findViewById(R.id.item_wallpaper));
        return host;
    }

    private static void click(LauncherRun run, View v) {
        assertNotNull(v);
        assertTrue(v.performClick());
        run.settle();
    }

    /** The row of the picker list whose label ends with {@code label}. */
    private static View row(Dialog host, String label) {
        ViewGroup list = host.findViewById(R.id.image_list_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child of the list is taken as a row group. The first row holding a TextView
            // whose text ends with the label wins, so text in front of a file name still matches.
            ViewGroup r = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < r.getChildCount(); j++) {
                View c = r.getChildAt(j);
                if (c instanceof TextView && ((TextView) c).getText().toString().endsWith(label)) return r;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The colour the background ImageView shows (its drawable's first pixel). */
    private static int background(LauncherRun run) {
        Drawable d = ((ImageView) run.activity.findViewById(R.id.background)).getDrawable();
        assertNotNull("background has no drawable", d);
        // The system default shows up as a ColorDrawable. Any other drawable is a bitmap read at
        // (0,0), which works because the test images are one colour.
        if (d instanceof ColorDrawable) return ((ColorDrawable) d).getColor();
        return ((BitmapDrawable) d).getBitmap().getPixel(0, 0);
    }

    private static LauncherRun restart(LauncherRun run) throws Exception {
        // Runs the full pause, stop, destroy sequence before starting a new run, and callers then
        // use the returned run.
        run.controller.pause().stop().destroy();
        return start();
    }

    @Test
    public void appResourceWallpaperChangesBackgroundAndComesBack() throws Exception {
        LauncherRun run = start();
        Dialog host = openWallpaperPanel(run);
        click(run, host.findViewById(R.id.item_app_resources));
        click(run, row(host, "Background5"));
        // The expected opaque colour at (0,0) of the Background5 resource, both before and after
        // the restart.
        assertEquals(0xff4a148c, background(run));
        assertEquals(0xff4a148c, background(restart(run)));
    }

    @Test
    public void usbImageWallpaperChangesBackgroundAndComesBack() throws Exception {
        makeFolder();
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha, so the 0x00ff00 fill reads back on Android as opaque
        // 0xff00ff00.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) img.setRGB(x, y, 0x00ff00);
        ImageIO.write(img, "png", new File(folder, "green.png"));
        LauncherRun run = start();
        Dialog host = openWallpaperPanel(run);
        click(run, host.findViewById(R.id.item_usb_storage));
        click(run, row(host, "green.png"));
        assertEquals(0xff00ff00, background(run));
        // The source file is deleted before the restart, so the green background has to be
        // restored without reading the USB image again.
        removeUsbFolder();
        assertEquals(0xff00ff00, background(restart(run)));
    }

    @Test
    public void systemDefaultWallpaperChangesBackgroundAndComesBack() throws Exception {
        LauncherRun run = start();
        Dialog host = openWallpaperPanel(run);
        click(run, host.findViewById(R.id.item_app_resources));
        click(run, row(host, "Background8"));
        host.findViewById(R.id.image_picker_icon).performClick();
        run.settle();
        click(run, host.findViewById(R.id.item_system_default));
        // Choosing the system default is expected to show the platform's dark background colour.
        int dark = run.activity.getColor(android.R.color.background_dark);
        assertEquals(dark, background(run));
        assertEquals(dark, background(restart(run)));
    }

    /** A fetched logo with transparent areas keeps them when it comes back from the disk cache. */
    @Test
    public void aTransparentLogoStaysTransparentFromTheDiskCache() throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        // In a TYPE_INT_ARGB image unset pixels are 0, which is fully transparent. Pixel (4,4) is
        // therefore clear, and reading 0 there proves the alpha was kept.
        for (int y = 0; y < 8; y++) img.setRGB(0, y, 0xffff0000); // an opaque red edge, else clear
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // Port 0 lets the system pick a free port, which is then read back from getAddress() to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The declared length matches the PNG's byte count exactly.
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
        Context app = RuntimeEnvironment.getApplication();
        try {
            // The first manager fetches the logo from the server. The server is stopped in
            // finally, so the second load cannot fetch it again.
            assertEquals(0, logo(new MediaAssetsManager(app, ""), url).getPixel(4, 4));
        } finally {
            server.stop(0);
        }
        // A new manager starts with an empty memory tier, so this load reads the disk tier.
        assertEquals(0, logo(new MediaAssetsManager(app, ""), url).getPixel(4, 4));
    }

    private static Bitmap logo(MediaAssetsManager assets, String url) {
        // The one-element array lets the callback lambda store its result. await then polls the
        // supplier until it is non-null, with 10 as its limit.
        Bitmap[] got = new Bitmap[1];
        assets.logos().getLogo(url, b -> got[0] = b);
        return LauncherRun.await(10, () -> got[0]);
    }

    @Test
    public void usbFolderWithoutImagesShowsNoImages() throws Exception {
        makeFolder();
        // A file that is not an image, so the folder holds something but no pictures.
        assertTrue(new File(folder, "notes.txt").createNewFile());
        LauncherRun run = start();
        Dialog host = openWallpaperPanel(run);
        click(run, host.findViewById(R.id.item_usb_storage));
        Dialog alert = ShadowDialog.getLatestDialog();
        // The "no images" notice is a separate alert dialog, not the wallpaper host dialog.
        assertNotEquals(host, alert);
        assertEquals(run.activity.getString(R.string.usb_no_images),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
