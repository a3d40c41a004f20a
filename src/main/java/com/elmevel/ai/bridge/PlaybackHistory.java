/*
 * Keeps up to 20 recently played channels, newest first. record removes an equal entry before
 * pushing to the front, so a replayed channel moves up without being duplicated, and recent()
 * returns a copy.
 */
package com.elmevel.ai.bridge;

import com.elmevel.ai.model.Channel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** LRU bounded playback history kept by the host. */
public final class PlaybackHistory {

    private static final int MAX = 20;
    private final Deque<Channel> recent = new ArrayDeque<Channel>();

    public synchronized void record(Channel c) {
        if (c == null) return;
        recent.remove(c);
        recent.addFirst(c);
        while (recent.size() > MAX) recent.removeLast();
    }

    public synchronized List<Channel> recent() {
        return new ArrayList<Channel>(recent);
    }

    public synchronized void clear() {
        recent.clear();
    }
}
