/*
 * Immutable player notification on the PLAYER topic, built only through four static factories that
 * pair each Kind with a PlaybackState. started carries a channel and program with PLAYING, stopped
 * carries STOPPED, error carries a message with ERROR, and state carries whatever state is passed
 * in. Only started sets channel or program, so listeners should read those fields only for
 * PLAYBACK_STARTED.
 */
package com.elmevel.ai.eventcenter;

import com.elmevel.ai.model.Channel;
import com.elmevel.ai.model.PlaybackState;
import com.elmevel.ai.model.Program;

/** Emitted by the player pipeline. */
public final class PlayerEvent extends Event {
    public enum Kind { PLAYBACK_STARTED, PLAYBACK_STOPPED, STATE_CHANGED, ERROR }

    public final Kind kind;
    public final Channel channel;      // nullable for STATE_CHANGED / STOPPED
    public final Program program;      // nullable
    public final PlaybackState state;  // current state snapshot
    public final String message;       // nullable, for ERROR

    /**
     * Private so that kind and state can only be combined through the factories below.
     */
    private PlayerEvent(Kind kind, Channel channel, Program program,
                        PlaybackState state, String message) {
        this.kind = kind;
        this.channel = channel;
        this.program = program;
        this.state = state;
        this.message = message;
    }

    public static PlayerEvent started(Channel c, Program p) {
        return new PlayerEvent(Kind.PLAYBACK_STARTED, c, p, PlaybackState.PLAYING, null);
    }

    public static PlayerEvent stopped() {
        return new PlayerEvent(Kind.PLAYBACK_STOPPED, null, null, PlaybackState.STOPPED, null);
    }

    public static PlayerEvent state(PlaybackState s) {
        return new PlayerEvent(Kind.STATE_CHANGED, null, null, s, null);
    }

    public static PlayerEvent error(String msg) {
        return new PlayerEvent(Kind.ERROR, null, null, PlaybackState.ERROR, msg);
    }

    @Override public Topic topic() { return Topic.PLAYER; }
}
