package com.elmevel.ai.mediaassets;

/** Default fallback poster asset when no network poster is available. */
public final class FallbackProvider {
  /** Key naming the fallback poster. */
  public String defaultPosterKey(){ return "fallback_poster"; }
  /**
   * A platform color resource, not an image.
   */
  public int defaultPosterRes(){ return android.R.color.darker_gray; }
}
