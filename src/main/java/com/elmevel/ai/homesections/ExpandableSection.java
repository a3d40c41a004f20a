/*
 * Turns a media source into a home row whose id is ext_ followed by the source id, which keeps row
 * ids distinct across sources.
 */
package com.elmevel.ai.homesections;

import com.elmevel.ai.mediasources.MediaSource;
import com.elmevel.ai.model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a MediaSource as a home-screen section, listing the entries at the
 * source's root.
 */
public final class ExpandableSection implements Section {

    private final String title;
    private final MediaSource source;

    public ExpandableSection(String title, MediaSource source) {
        this.title = title;
        this.source = source;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String id() {
        return "ext_" + source.id();
    }

    @Override
    public List<Channel> items() {
        List<Channel> out = new ArrayList<>();
        // A disabled source yields an empty row instead of listing its entries.
        if (!source.isEnabled()) return out;
        for (MediaSource.Entry e : source.list("/")) {
            // Each root entry becomes a channel keyed by its uri, with the source id in the field
            // where app rows put app.
            out.add(new Channel(e.uri, e.name, null, source.id()));
        }
        return out;
    }
}
