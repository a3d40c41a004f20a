/*
 * Holds the playing channel in a volatile field, visible across threads; name() reads it once and
 * gives "" when unset.
 */
package com.elmevel.ai.bridge;

import com.elmevel.ai.model.Channel;

/** Tracks the channel currently being played. */
public final class ChannelState {

    private volatile Channel current;

    public void set(Channel ch) { this.current = ch; }
    public Channel get() { return current; }

    public String name() {
        Channel c = current;
        return c == null ? "" : c.name;
    }
}
