/*
 * Adapts playback history to a home row with the fixed id continue. Each items call returns
 * history.recent() as is, and the title is supplied by the caller.
 */
package com.elmevel.ai.homesections;

import com.elmevel.ai.bridge.PlaybackHistory;
import com.elmevel.ai.model.Channel;

import java.util.List;

/**
 * "Continue watching" row — wraps existing playback-history data.
 */
public final class ContinueSection implements Section {

    private final PlaybackHistory history;
    private final String title;

    public ContinueSection(PlaybackHistory history, String title) {
        this.history = history;
        this.title = title;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String id() {
        return "continue";
    }

    @Override
    public List<Channel> items() {
        return history.recent();
    }
}
