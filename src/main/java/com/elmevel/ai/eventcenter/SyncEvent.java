/*
 * Immutable sync result on the SYNC topic, carrying lastSyncMs and a success flag apart from the
 * base timestamp taken at construction.
 */
package com.elmevel.ai.eventcenter;

/** Emitted when a source finishes syncing. */
public final class SyncEvent extends Event {
    public final long lastSyncMs;
    public final boolean success;

    public SyncEvent(long lastSyncMs, boolean success) {
        this.lastSyncMs = lastSyncMs;
        this.success = success;
    }

    @Override public Topic topic() { return Topic.SYNC; }
}
