package com.elmevel.ai.playerapi;

import com.elmevel.ai.playerapi.ipc.ChannelDto;
import com.elmevel.ai.playerapi.ipc.ProgramDto;

/** Playback callbacks from the player app; state is a PlaybackState ordinal. */
oneway interface IPlaybackListener {
    void onPlaybackStart(in ChannelDto channel, in ProgramDto program);
    void onPlaybackStop();
    void onPlaybackError(int code, String message);
    void onStateChanged(int state);
}
