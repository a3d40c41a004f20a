package com.elmevel.ai.mediaassets;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Two-tier cache: in-memory LruCache bitmaps + on-disk cache directory files.
 * Key = url (URL-safe Base64).
 */
public final class AssetCache {

  private final LruCache<String, Bitmap> memory;
  private final File diskDir;

  public AssetCache(File cacheDir) {
    this.diskDir = cacheDir;
    if (diskDir != null && !diskDir.exists()) diskDir.mkdirs();
    int memKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
    // Budget is one eighth of the max heap in KB. For example, a 256 MB heap gives 262144 KB, so
    // the budget is 32768 KB.
    this.memory = new LruCache<String, Bitmap>(memKb / 8) {
      @Override protected int sizeOf(String k, Bitmap v) {
        // Must use the same unit as the budget (KB), or eviction would trigger at the wrong size.
        return v.getByteCount() / 1024;
      }
    };
  }

  /** @return cached bitmap from memory, or null. */
  public Bitmap getMemory(String key) { return memory.get(safe(key)); }

  public void putMemory(String key, Bitmap bmp) {
    if (bmp != null) memory.put(safe(key), bmp);
  }

  public File diskFile(String key) {
    return new File(diskDir, safe(key) + ".img");
  }

  /**
   * A null directory or bitmap is silently skipped, and write failures are swallowed. The disk
   * tier is optional.
   */
  public void putDisk(String key, Bitmap bmp) {
    if (diskDir == null || bmp == null) return;
    try (FileOutputStream fos = new FileOutputStream(diskFile(key))) {
      // Always re-encoded as PNG, whatever the source format was: it keeps transparent areas,
      // which JPEG would turn black.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    } catch (Exception ignored) { /* best-effort cache */ }
  }

  /**
   * Encodes the key as URL-safe Base64 ([A-Za-z0-9_-]) so it is usable as a file name and distinct
   * keys stay distinct. A null key maps to "null".
   */
  private static String safe(String s) {
    return s == null ? "null" : Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }
}
