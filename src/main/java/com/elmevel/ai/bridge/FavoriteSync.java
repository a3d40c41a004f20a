/*
 * Serves favourites through PlayerConnector. A null list from the connector, meaning not connected
 * or a failed call, becomes an empty list. Add and remove requests are dropped without notice
 * while disconnected.
 */
package com.elmevel.ai.bridge;

import com.elmevel.ai.model.Channel;
import com.elmevel.ai.playerapi.IFavoriteDataProvider;

import java.util.Collections;
import java.util.List;

/**
 * Delegates favourites to the Player process via {@link PlayerConnector}.
 */
public final class FavoriteSync implements IFavoriteDataProvider {

    private final PlayerConnector connector;

    public FavoriteSync(PlayerConnector connector) {
        this.connector = connector;
    }

    @Override
    public List<Channel> getFavorites() {
        List<Channel> remote = connector.favorites();
        return remote == null ? Collections.<Channel>emptyList() : remote;
    }

    @Override
    public void addFavorite(String id) { connector.addFavorite(id); }

    @Override
    public void removeFavorite(String id) { connector.removeFavorite(id); }
}
