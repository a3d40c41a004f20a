package com.elmevel.ai.model;

/**
 * Intent types that the launcher can dispatch.
 */
public enum IntentType {
  PLAY_CHANNEL,
  PLAY_VOD,
  PLAY_SERIES,
  PLAY_SMB,
  OPEN_APP,
  OPEN_SETTINGS,
  SEARCH,
  /**
   * Used by LauncherIntent.unknown() for unrecognized queries.
   */
  UNKNOWN
}
