/*
 * Stand-in for the external player app's bound service (action
 * com.elmevel.ai.action.PLAYER_SERVICE), which is a separate host program and not part of this
 * project. It serves the channels of a JSON file, keeps favourites, and answers play() by calling
 * its registered listeners back, as the player does. Runs and tests bind it through Robolectric.
 */
package com.elmevel.ai.stubs;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.elmevel.ai.model.PlaybackState;
import com.elmevel.ai.playerapi.IPlaybackListener;
import com.elmevel.ai.playerapi.IPlayerService;
import com.elmevel.ai.playerapi.ipc.ChannelDto;
import com.elmevel.ai.playerapi.ipc.ProgramDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StubPlayerService extends IPlayerService.Stub {

    /** Error code passed to onPlaybackError for an id the service does not have. */
    public static final int ERROR_NOT_FOUND = 404;

    private final Map<String, ChannelDto> channels = new LinkedHashMap<>();
    private final Set<String> favorites = new LinkedHashSet<>();
    private final RemoteCallbackList<IPlaybackListener> listeners = new RemoteCallbackList<>();

    /** Reads a JSON array of {id, name, logoUrl, streamType, streamUrl, favourite}. */
    public static StubPlayerService fromFile(Path file) throws IOException, JSONException {
        return new StubPlayerService(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public StubPlayerService(String json) throws JSONException {
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            ChannelDto c = new ChannelDto();
            c.id = o.getString("id");
            c.name = o.getString("name");
            c.logoUrl = o.optString("logoUrl", null);
            c.streamType = o.optString("streamType", "live");
            c.streamUrl = o.optString("streamUrl", null);
            channels.put(c.id, c);
            if (o.optBoolean("favourite")) favorites.add(c.id);
        }
    }

    @Override
    public void play(String kind, String id) throws RemoteException {
        ChannelDto c = channels.get(id);
        int n = listeners.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                IPlaybackListener l = listeners.getBroadcastItem(i);
                if (c == null) {
                    l.onPlaybackError(ERROR_NOT_FOUND, "no " + kind + " " + id);
                } else {
                    l.onPlaybackStart(c, programOf(c));
                    l.onStateChanged(PlaybackState.PLAYING.ordinal());
                }
            }
        } finally {
            listeners.finishBroadcast();
        }
    }

    /** Stops playback: every listener hears onPlaybackStop. */
    public void stop() throws RemoteException {
        int n = listeners.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) listeners.getBroadcastItem(i).onPlaybackStop();
        } finally {
            listeners.finishBroadcast();
        }
    }

    private static ProgramDto programOf(ChannelDto c) {
        ProgramDto p = new ProgramDto();
        p.id = c.id + ":now";
        p.title = c.name;
        p.channelId = c.id;
        p.startMs = System.currentTimeMillis();
        p.endMs = p.startMs + 3_600_000L;
        p.kind = c.streamType;
        return p;
    }

    @Override
    public List<ChannelDto> getChannels() {
        return new ArrayList<>(channels.values());
    }

    @Override
    public List<ChannelDto> getFavorites() {
        List<ChannelDto> out = new ArrayList<>();
        for (String id : favorites) {
            ChannelDto c = channels.get(id);
            if (c != null) out.add(c);
        }
        return out;
    }

    @Override
    public void addFavorite(String id) {
        if (channels.containsKey(id)) favorites.add(id);
    }

    @Override
    public void removeFavorite(String id) {
        favorites.remove(id);
    }

    @Override
    public void registerListener(IPlaybackListener l) {
        if (l != null) listeners.register(l);
    }

    @Override
    public void unregisterListener(IPlaybackListener l) {
        if (l != null) listeners.unregister(l);
    }
}
