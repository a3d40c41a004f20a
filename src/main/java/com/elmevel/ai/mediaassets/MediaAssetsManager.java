/*
 * Builds one shared asset pipeline per instance: a cache in an "assets" folder under the context's
 * cache directory, one loader on that cache, and poster, logo and fanart managers that all use
 * that same loader. They therefore share its memory tier, disk folder and thread pool.
 */
package com.elmevel.ai.mediaassets;

import android.content.Context;

import java.io.File;

/**
 * Facade. Wires DtmbApiClient + AssetCache + AssetLoader
 * + the three managers.
 */
public final class MediaAssetsManager {

  private final AssetCache cache;
  private final AssetLoader loader;
  private final PosterManager poster;
  private final LogoManager logo;
  private final FanartManager fanart;

  public MediaAssetsManager(Context ctx, String dtmbBaseUrl){
    this.cache = new AssetCache(new File(ctx.getCacheDir(), "assets"));
    this.loader = new AssetLoader(cache);
    this.poster = new PosterManager(new DtmbApiClient(dtmbBaseUrl), loader, new FallbackProvider());
    this.logo = new LogoManager(loader);
    this.fanart = new FanartManager(loader);
  }

  public PosterManager posters(){ return poster; }
  public LogoManager logos(){ return logo; }
  public FanartManager fanarts(){ return fanart; }
  public AssetLoader loader(){ return loader; }
}
