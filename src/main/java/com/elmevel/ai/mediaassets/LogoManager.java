package com.elmevel.ai.mediaassets;

/** Loads logo images through the shared loader. */
public final class LogoManager {
  private final AssetLoader loader;
  public LogoManager(AssetLoader loader){ this.loader = loader; }
  /**
   * Null or empty url gives a synchronous null callback.
   */
  public void getLogo(String url, AssetLoader.Callback cb){ loader.load(url, cb); }
}
