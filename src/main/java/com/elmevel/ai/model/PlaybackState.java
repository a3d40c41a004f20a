/*
 * Coarse playback states with a lenient lookup by ordinal.
 */
package com.elmevel.ai.model;

/** Coarse playback state. */
public enum PlaybackState {
  IDLE, BUFFERING, PLAYING, PAUSED, STOPPED, ERROR;

  /**
   * Out-of-range ordinals such as -1 or 6 map to IDLE.
   */
  public static PlaybackState fromOrdinal(int i) {
    PlaybackState[] v = values();
    return i >= 0 && i < v.length ? v[i] : IDLE;
  }
}
