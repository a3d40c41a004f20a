package com.elmevel.ai.playerapi;

import com.elmevel.ai.model.Channel;

import java.util.List;

/** Local source of the player's favourites. Not an IPC interface: nothing here throws. */
public interface IFavoriteDataProvider {

    List<Channel> getFavorites();

    void addFavorite(String id);

    void removeFavorite(String id);
}
