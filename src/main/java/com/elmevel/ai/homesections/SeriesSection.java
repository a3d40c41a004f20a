/*
 * A row whose items are the series-type channels, filtered again from the provider on each items()
 * call.
 */
package com.elmevel.ai.homesections;

import com.elmevel.ai.model.Channel;
import com.elmevel.ai.playerapi.IChannelDataProvider;

import java.util.List;

public final class SeriesSection implements Section {
    private final IChannelDataProvider channels;
    private final String title;

    public SeriesSection(IChannelDataProvider channels, String title) {
        this.channels = channels;
        this.title = title;
    }

    @Override public String title() { return title; }
    /**
     * This fixed id matches the key SectionProvider uses to hide and order this row.
     */
    @Override public String id() { return "series"; }

    @Override public List<Channel> items() {
        return LiveSection.filter(channels.getChannels(), "series");
    }
}
