/*
 * Sets the image of one attached ImageView from a chosen source: a built-in dark colour, a
 * drawable found by name, a content URI or a file path copied into app storage, or a poster
 * fetched by title. setSource publishes a BackgroundEvent, bumps a counter and dispatches on the
 * source. If no target is attached, every path ends at the default, which then does nothing. The
 * counter lets a late poster load see that a newer background was applied.
 */
package com.elmevel.ai.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.elmevel.ai.eventcenter.BackgroundEvent;
import com.elmevel.ai.eventcenter.EventDispatcher;
import com.elmevel.ai.mediaassets.AssetLoader;
import com.elmevel.ai.mediaassets.MediaAssetsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * BackgroundManager — owns the background ImageView.
 * Sources: a default placeholder, named drawables, a custom URI or local file
 * (copied into app storage), or DTMB posters via MediaAssetsManager.
 */
public final class BackgroundManager {

    private final Context ctx;
    private final MediaAssetsManager assets;
    private final EventDispatcher bus;
    /**
     * Stays null until attach; every apply path checks it before setting an image.
     */
    private ImageView target;
    /** Counts the backgrounds applied, so a poster that loads after a newer one is dropped. */
    private int applied;

    public BackgroundManager(Context ctx, MediaAssetsManager assets, EventDispatcher bus) {
        this.ctx = ctx.getApplicationContext();
        this.assets = assets;
        this.bus = bus;
    }

    public void attach(ImageView targetView) {
        this.target = targetView;
    }

    public void setSource(BackgroundEvent.Source source, String value) {
        bus.publish(new BackgroundEvent(source, value));
        // The counter is bumped before dispatching, so a poster request captures the new value.
        applied++;
        switch (source) {
            case LOCAL_ASSET: applyLocalAsset(value); break;
            case CUSTOM: applyCustom(value); break;
            case DTMB_POSTER: applyPosterFor(value); break;
            // Any source other than the three named ones gets the dark placeholder.
            default: applyDefault(); break;
        }
    }

    private void applyDefault() {
        if (target == null) return;
        // A dark colour placeholder
        target.setImageResource(android.R.color.background_dark);
    }

    private void applyPosterFor(String title) {
        // For example, if applied is 3 here and applyLocalFile runs before the poster arrives,
        // applied becomes 4, so the callback sees 3 != 4 and drops the poster.
        final int mine = applied;
        assets.posters().getPoster(title, new AssetLoader.Callback() {
            @Override public void onLoaded(Bitmap bitmap) {
                // With no target attached, or a newer background applied since, the loaded poster
                // is dropped.
                if (target == null || mine != applied) return;
                // A poster load that yields no bitmap falls back to the placeholder.
                if (bitmap != null) target.setImageBitmap(bitmap);
                else applyDefault();
            }
        });
    }

    private void applyLocalAsset(String assetId) {
        if (assetId == null) { applyDefault(); return; }
        // Resolve a drawable resource by name
        int resId = ctx.getResources().getIdentifier(assetId, "drawable", ctx.getPackageName());
        // getIdentifier returns 0 when no drawable has that name.
        if (resId != 0) {
            Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), resId);
            if (target != null && bmp != null) target.setImageBitmap(bmp);
            else applyDefault();
        } else {
            applyDefault();
        }
    }

    public void applyLocalFile(String filePath) {
        // Direct file applies also bump the counter, so a pending poster will not overwrite this
        // image.
        applied++;
        if (filePath == null || filePath.isEmpty()) { applyDefault(); return; }
        try {
            File f = new File(filePath);
            // A missing or unreadable file falls back to the default without touching the cached
            // copy.
            if (!f.exists() || !f.canRead()) { applyDefault(); return; }
            // The same cache file is used by applyCustom, so each call overwrites the previous
            // custom image.
            File cached = new File(ctx.getFilesDir(), "custom_background.img");
            try (FileInputStream in = new FileInputStream(f);
                 FileOutputStream out = new FileOutputStream(cached)) {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the copy.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            // The copy, not the original, is decoded; a file that is not an image decodes to null
            // and gets the default.
            Bitmap bmp = BitmapFactory.decodeFile(cached.getAbsolutePath());
            if (target != null && bmp != null) {
                target.setImageBitmap(bmp);
            } else {
                applyDefault();
            }
        } catch (Exception e) {
            applyDefault();
        }
    }

    public void applyCustom(String uri) {
        if (uri == null) { applyDefault(); return; }
        try {
            File cached = new File(ctx.getFilesDir(), "custom_background.img");
            try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(uri));
                 FileOutputStream out = new FileOutputStream(cached)) {
                byte[] buf = new byte[8192];
                int n;
                // If the resolver returns a null stream, no bytes are copied and the cache file is
                // left empty, because opening the output stream has already truncated it.
                while (in != null && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            // The loader delivers its result through the callback, which sets the bitmap or falls
            // back to the default.
            assets.loader().load(cached.getAbsolutePath(), new AssetLoader.Callback() {
                @Override public void onLoaded(Bitmap bitmap) {
                    if (target != null && bitmap != null) target.setImageBitmap(bitmap);
                    else applyDefault();
                }
            });
        } catch (Exception e) {
            // Any failure while opening or copying, such as a bad URI or a denied read, shows the
            // default.
            applyDefault();
        }
    }
}
