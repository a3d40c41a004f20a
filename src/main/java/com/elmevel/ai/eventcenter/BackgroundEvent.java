/*
 * Immutable payload published on the BACKGROUND topic, carrying which kind of source set the
 * background and its uri.
 */
package com.elmevel.ai.eventcenter;

/**
 * Published when the background changes.
 */
public final class BackgroundEvent extends Event {
    public enum Source { DEFAULT, CUSTOM, DTMB_POSTER, LOCAL_ASSET }

    public final Source source;
    public final String uri;

    public BackgroundEvent(Source source, String uri) {
        this.source = source;
        this.uri = uri;
    }

    @Override public Topic topic() { return Topic.BACKGROUND; }
}
