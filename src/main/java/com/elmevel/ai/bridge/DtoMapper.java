/*
 * Converts IPC DTOs from the player service into host Channel and Program models by copying fields
 * one to one. Single conversions return null for a null DTO. The list versions build on them,
 * always returning a new list and skipping null elements.
 */
package com.elmevel.ai.bridge;

import com.elmevel.ai.model.Channel;
import com.elmevel.ai.model.Program;
import com.elmevel.ai.playerapi.ipc.ChannelDto;
import com.elmevel.ai.playerapi.ipc.ProgramDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps parcelable DTOs from the Player process to host-side models.
 */
public final class DtoMapper {

    private DtoMapper() {}

    public static Channel toChannel(ChannelDto d) {
        if (d == null) return null;
        return new Channel(d.id, d.name, d.logoUrl, d.streamType, d.streamUrl);
    }

    public static Program toProgram(ProgramDto d) {
        if (d == null) return null;
        return new Program(d.id, d.title, d.channelId, d.startMs, d.endMs,
                d.posterUrl, d.kind);
    }

    public static List<Channel> toChannels(List<ChannelDto> in) {
        List<Channel> out = new ArrayList<Channel>();
        // A null input list gives an empty list, so callers need no null check.
        if (in == null) return out;
        for (ChannelDto d : in) {
            Channel c = toChannel(d);
            if (c != null) out.add(c);
        }
        return out;
    }

    public static List<Program> toPrograms(List<ProgramDto> in) {
        List<Program> out = new ArrayList<Program>();
        if (in == null) return out;
        for (ProgramDto d : in) {
            Program p = toProgram(d);
            if (p != null) out.add(p);
        }
        return out;
    }
}
