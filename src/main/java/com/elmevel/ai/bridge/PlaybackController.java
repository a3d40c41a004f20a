/*
 * Implements playback and channel queries on top of PlayerConnector. Starting a channel goes
 * through the connector and is added to PlaybackHistory only when the connector reports success;
 * media playback bypasses history. Channel lists fall back to empty when the connector gives null,
 * and the current channel is read from the ChannelState passed in.
 */
package com.elmevel.ai.bridge;

import com.elmevel.ai.core.PlaybackGateway;
import com.elmevel.ai.model.Channel;
import com.elmevel.ai.playerapi.IChannelDataProvider;

import java.util.Collections;
import java.util.List;

/**
 * Concrete {@link PlaybackGateway} backed by {@link PlayerConnector}. Also
 * implements {@link IChannelDataProvider} to share channel data from the
 * Player process.
 */
public final class PlaybackController implements PlaybackGateway, IChannelDataProvider {

    private final PlayerConnector connector;
    private final ChannelState channelState;
    private final PlaybackHistory history;

    public PlaybackController(PlayerConnector connector, ChannelState channelState,
                              PlaybackHistory history) {
        this.connector = connector;
        this.channelState = channelState;
        this.history = history;
    }

    @Override
    public boolean playChannel(Channel c) {
        if (c == null) return false;
        boolean ok = connector.play("channel", c.id);
        if (ok) history.record(c);
        return ok;
    }

    @Override
    public boolean playMedia(String kind, String id) {
        // The kind string is passed through unchecked; only the id is validated.
        if (id == null || id.isEmpty()) return false;
        return connector.play(kind, id);
    }

    @Override
    public List<Channel> getChannels() {
        List<Channel> remote = connector.channels();
        return remote == null ? Collections.<Channel>emptyList() : remote;
    }

    @Override
    public Channel getCurrentChannel() { return channelState.get(); }
}
