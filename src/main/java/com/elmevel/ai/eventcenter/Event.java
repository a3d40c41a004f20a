package com.elmevel.ai.eventcenter;

/**
 * Base type for all app events. Subclasses are immutable payload holders.
 */
public abstract class Event {
    /** Topic this event is published on. */
    public enum Topic { PLAYER, SERVER, NETWORK, SYNC, BACKGROUND }

    /**
     * Captured once at construction, so timestamp() is creation time, not delivery time.
     */
    private final long ts = System.currentTimeMillis();

    public long timestamp() { return ts; }

    public abstract Topic topic();
}
