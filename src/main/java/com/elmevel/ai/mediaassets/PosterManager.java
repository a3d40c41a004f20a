package com.elmevel.ai.mediaassets;

/**
 * DTMB-API posters: resolved by title, loaded and cached by AssetLoader, with a fallback resource.
 */
public final class PosterManager {

  private final DtmbApiClient dtmb;
  private final AssetLoader loader;
  private final FallbackProvider fallback;

  public PosterManager(DtmbApiClient dtmb, AssetLoader loader, FallbackProvider fallback){
    this.dtmb = dtmb; this.loader = loader; this.fallback = fallback;
  }

  /**
   * Loads a poster for `title`.
   * If no poster url can be resolved or the fetch fails, cb receives null
   * (callers draw fallback drawable).
   */
  public void getPoster(String title, AssetLoader.Callback cb){
    String url = dtmb.resolvePosterUrl(title);
    // No base url or null title: the callback fires with null on the caller's thread, and the
    // loader is never touched.
    if (url == null){ cb.onLoaded(null); return; }
    loader.load(url, cb);
  }

  /**
   * Same resource as FallbackProvider.defaultPosterRes(), for drawing when cb gets null.
   */
  public int fallbackRes(){ return fallback.defaultPosterRes(); }
}
