package com.elmevel.ai.mediaassets;

/** Loads fanart images through the shared loader. */
public final class FanartManager {
  private final AssetLoader loader;
  public FanartManager(AssetLoader loader){ this.loader = loader; }
  /**
   * Null or empty url gives a synchronous null callback.
   */
  public void getFanart(String url, AssetLoader.Callback cb){ loader.load(url, cb); }
}
