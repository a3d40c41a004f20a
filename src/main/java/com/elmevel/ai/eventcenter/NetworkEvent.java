/*
 * Immutable connectivity snapshot on the NETWORK topic: a connected flag, plus a type label and
 * strength that are stored as passed.
 */
package com.elmevel.ai.eventcenter;

/** Emitted when network connectivity changes. */
public final class NetworkEvent extends Event {
    public final boolean connected;
    public final String type;
    public final int strength;

    public NetworkEvent(boolean connected, String type, int strength) {
        this.connected = connected;
        this.type = type;
        this.strength = strength;
    }

    @Override public Topic topic() { return Topic.NETWORK; }
}
