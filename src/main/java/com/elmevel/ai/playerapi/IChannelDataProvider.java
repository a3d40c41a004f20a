package com.elmevel.ai.playerapi;

import com.elmevel.ai.model.Channel;

import java.util.List;

/** Local source of the player's channel list. Not an IPC interface: nothing here throws. */
public interface IChannelDataProvider {

    List<Channel> getChannels();

    Channel getCurrentChannel();
}
