package com.elmevel.ai.core;

import com.elmevel.ai.model.Channel;

/** Starts playback; each call returns false when nothing was started. */
public interface PlaybackGateway {

    boolean playChannel(Channel c);

    /**
     * Plays a media item by (title, url), as the embedded player reads it. The IPC controller
     * reads the same two arguments as (kind, id).
     */
    boolean playMedia(String title, String url);
}
