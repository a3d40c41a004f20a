package com.elmevel.ai.playerapi;

import com.elmevel.ai.playerapi.IPlaybackListener;
import com.elmevel.ai.playerapi.ipc.ChannelDto;

/** The player app's bound service (action com.elmevel.ai.action.PLAYER_SERVICE). */
interface IPlayerService {
    void play(String kind, String id);
    List<ChannelDto> getChannels();
    List<ChannelDto> getFavorites();
    void addFavorite(String id);
    void removeFavorite(String id);
    void registerListener(IPlaybackListener l);
    void unregisterListener(IPlaybackListener l);
}
