/*
 * Adapts the favorites provider to a home row with the fixed id favorites. Each items call returns
 * provider.getFavorites() as is, and the title is supplied by the caller.
 */
package com.elmevel.ai.homesections;

import com.elmevel.ai.model.Channel;
import com.elmevel.ai.playerapi.IFavoriteDataProvider;

import java.util.List;

/**
 * "Favorites" row — wraps IFavoriteDataProvider.
 */
public final class FavoritesSection implements Section {

    private final IFavoriteDataProvider provider;
    private final String title;

    public FavoritesSection(IFavoriteDataProvider provider, String title) {
        this.provider = provider;
        this.title = title;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String id() {
        return "favorites";
    }

    @Override
    public List<Channel> items() {
        return provider.getFavorites();
    }
}
