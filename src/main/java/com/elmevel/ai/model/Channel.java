package com.elmevel.ai.model;

import java.util.Objects;

/**
 * A playable or launchable card: a channel, a VOD or series item, an app or a source entry.
 * Two channels are equal when their ids are equal.
 */
public final class Channel {

    public final String id;
    public final String name;
    public final String logoUrl;
    /** "live", "vod", "series", "app", "add_action" or a media source id. */
    public final String streamType;
    public final String streamUrl;
    /** Intent URI (Intent.toUri form) to start instead of playing; null for most cards. */
    public final String intentUri;
    public final String description;

    public Channel(String id, String name, String logoUrl, String streamType) {
        this(id, name, logoUrl, streamType, null);
    }

    public Channel(String id, String name, String logoUrl, String streamType, String streamUrl) {
        this(id, name, logoUrl, streamType, streamUrl, null, null);
    }

    public Channel(String id, String name, String logoUrl, String streamType, String streamUrl,
                   String intentUri, String description) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
        this.streamType = streamType;
        this.streamUrl = streamUrl;
        this.intentUri = intentUri;
        this.description = description;
    }

    /**
     * By id only, so a channel fetched again from the player matches the one seen before.
     */
    @Override public boolean equals(Object o) {
        return o instanceof Channel && Objects.equals(id, ((Channel) o).id);
    }

    @Override public int hashCode() { return Objects.hashCode(id); }
}
