/*
 * Fetches bitmaps by URL through the AssetCache tiers: memory first on the calling thread, then
 * disk and network on a two-thread pool. Bitmaps found off-thread go into memory, network results
 * also go to disk, and the callback is posted to the main looper; every failure yields null.
 */
package com.elmevel.ai.mediaassets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Generic asynchronous bitmap loader: memory -> disk -> network.
 * Disk and network IO run off the main thread; their result is posted to the UI thread.
 */
public final class AssetLoader {

  public interface Callback { void onLoaded(Bitmap bitmap); }

  private final AssetCache cache;
  private final ExecutorService io = Executors.newFixedThreadPool(2);
  private final Handler main = new Handler(Looper.getMainLooper());

  public AssetLoader(AssetCache cache) { this.cache = cache; }

  /** Loads `url` asynchronously; cb may receive null on failure. */
  public void load(String url, Callback cb) {
    // Null or empty URLs call back with null at once, on the caller's thread.
    if (url == null || url.isEmpty()) { cb.onLoaded(null); return; }
    Bitmap cached = cache.getMemory(url);
    // A memory hit also calls back synchronously rather than through the main looper.
    if (cached != null) { cb.onLoaded(cached); return; }
    io.execute(() -> {
      Bitmap bmp = fromDisk(url);
      if (bmp == null) bmp = fromNetwork(url);
      if (bmp != null) cache.putMemory(url, bmp);
      final Bitmap out = bmp;
      // out is null when neither disk nor network produced a bitmap.
      main.post(() -> cb.onLoaded(out));
    });
  }

  private Bitmap fromDisk(String url) {
    try {
      File f = cache.diskFile(url);
      if (f.exists()) return BitmapFactory.decodeFile(f.getAbsolutePath());
    } catch (Exception ignored) {
    }
    return null;
  }

  private Bitmap fromNetwork(String url) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(5000); c.setReadTimeout(5000);
      try (InputStream is = c.getInputStream()) {
        Bitmap bmp = BitmapFactory.decodeStream(is);
        // Only bitmaps decoded from the network are written to disk, so disk hits are not
        // re-encoded.
        if (bmp != null) cache.putDisk(url, bmp);
        return bmp;
      }
    } catch (Exception e) {
      return null;
    } finally {
      if (c != null) c.disconnect();
    }
  }
}
