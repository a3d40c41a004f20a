package com.elmevel.ai.homesections;

import com.elmevel.ai.model.Channel;

import java.util.List;

/**
 * A "Recommendations" row: a horizontal list of programs pulled from one preview channel
 * of the TV Provider (see {@link RecommendationSource}).
 */
public final class RecommendationsSection implements Section {

    /**
     * The preview-channel key from RecommendationSource, matched against the hidden set and the
     * saved order.
     */
    private final String id;
    private final String title;
    private final List<Channel> items;

    public RecommendationsSection(String id, String title, List<Channel> items) {
        this.id = id;
        this.title = title;
        // The list is kept as passed, not copied.
        this.items = items;
    }

    @Override public String title() { return title; }

    @Override public String id() { return id; }

    @Override public List<Channel> items() { return items; }
}
