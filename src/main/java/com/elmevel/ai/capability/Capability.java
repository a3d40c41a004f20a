package com.elmevel.ai.capability;

/** Optional features whose availability is decided at run time. */
public enum Capability {
    /** A player is available: the embedded one, or the bound player app. */
    PLAYER,
    /** Speech recognition with a granted microphone. */
    ASR,
    /** Network storage playback. */
    SMB
}
