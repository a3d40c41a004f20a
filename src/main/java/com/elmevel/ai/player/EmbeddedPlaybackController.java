/*
 * Plays channels and ad-hoc URLs in-process through a Media3 ExoPlayer and mirrors the player's
 * state onto the event bus and an optional UI callback. init must run before any play call, and
 * release detaches the view and drops the player, after which play calls return false. A play
 * request sets currentChannel, loads the URL and publishes BUFFERING at once. The Player.Listener
 * methods then publish buffering, started, paused, playing or stopped events as ExoPlayer reports
 * them, and errors go to both the bus and the callback.
 */
package com.elmevel.ai.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.elmevel.ai.bridge.PlaybackHistory;
import com.elmevel.ai.capability.Capability;
import com.elmevel.ai.capability.CapabilityManager;
import com.elmevel.ai.core.PlaybackGateway;
import com.elmevel.ai.eventcenter.EventDispatcher;
import com.elmevel.ai.eventcenter.PlayerEvent;
import com.elmevel.ai.model.Channel;
import com.elmevel.ai.model.PlaybackState;

/**
 * In-process Media3 ExoPlayer renderer implementing {@link PlaybackGateway}.
 */
public final class EmbeddedPlaybackController implements PlaybackGateway, Player.Listener {

    /** Notifies the UI about playback readiness, errors and end of stream. */
    public interface PlaybackCallback {
        void onPlaybackReady(Channel channel);
        void onPlaybackError(String message);
        void onPlaybackEnded();
    }

    private final Context ctx;
    private final EventDispatcher bus;
    private final PlaybackHistory history;

    private ExoPlayer player;
    private PlayerView playerView;
    private volatile Channel currentChannel;
    private PlaybackCallback callback;

    public EmbeddedPlaybackController(Context context, EventDispatcher bus, PlaybackHistory history) {
        // Only the application context is kept, so the player does not hold onto an activity.
        this.ctx = context.getApplicationContext();
        this.bus = bus;
        this.history = history;
    }

    public void init() {
        player = new ExoPlayer.Builder(ctx).build();
        player.addListener(this);
        CapabilityManager.get().enable(Capability.PLAYER);
    }

    public void attachView(PlayerView pv) {
        this.playerView = pv;
        // The view is bound to whatever player exists now; if this runs before init it receives
        // null and must be attached again after init to show video.
        if (pv != null) pv.setPlayer(player);
    }

    public void setCallback(PlaybackCallback cb) { this.callback = cb; }

    @Override
    public boolean playChannel(Channel channel) {
        if (channel == null || player == null) return false;
        String url = channel.streamUrl;
        if (url == null || url.isEmpty()) {
            bus.publish(PlayerEvent.error("该频道无可播放地址"));
            return false;
        }
        // Only channel plays are written to history; playMedia skips that step.
        currentChannel = channel;
        startUrl(url);
        history.record(channel);
        return true;
    }

    @Override
    public boolean playMedia(String title, String url) {
        if (url == null || url.isEmpty() || player == null) return false;
        // The ad-hoc URL is wrapped in a Channel built from the title and URL, so currentChannel()
        // and the events return the same type on both play paths.
        currentChannel = new Channel(url, title, null, title, url);
        startUrl(url);
        return true;
    }

    private void startUrl(String url) {
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        player.prepare();
        // Playback starts by itself once prepared; STATE_READY then triggers the started event and
        // onPlaybackReady.
        player.setPlayWhenReady(true);
        bus.publish(PlayerEvent.state(PlaybackState.BUFFERING));
    }

    public void pause() {
        if (player != null) {
            player.pause();
            bus.publish(PlayerEvent.state(PlaybackState.PAUSED));
        }
    }

    public void resume() {
        if (player != null) {
            player.play();
            bus.publish(PlayerEvent.state(PlaybackState.PLAYING));
        }
    }

    public void stop() {
        if (player != null) { player.stop(); player.clearMediaItems(); }
        // The stopped event is published even when there is no player.
        bus.publish(PlayerEvent.stopped());
    }

    public void seekTo(long positionMs) {
        if (player != null) player.seekTo(positionMs);
    }

    public void release() {
        if (playerView != null) playerView.setPlayer(null);
        if (player != null) {
            player.removeListener(this);
            player.release();
            // With player null, later play calls return false, pause, resume and seek do nothing,
            // and init can build a new player.
            player = null;
        }
    }

    public Channel currentChannel() { return currentChannel; }

    // ---- Player.Listener ----

    @Override public void onPlaybackStateChanged(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                bus.publish(PlayerEvent.state(PlaybackState.BUFFERING));
                break;
            case Player.STATE_READY:
                // The started event carries the channel set by the last play call, and its second
                // argument is always null here.
                bus.publish(PlayerEvent.started(currentChannel, null));
                if (callback != null) callback.onPlaybackReady(currentChannel);
                break;
            case Player.STATE_ENDED:
                bus.publish(PlayerEvent.stopped());
                if (callback != null) callback.onPlaybackEnded();
                break;
            default: break;
        }
    }

    @Override public void onIsPlayingChanged(boolean isPlaying) {
        // Not playing while READY is a pause; a rebuffer, the end, a stop or an error publishes
        // its own state.
        if (isPlaying || player.getPlaybackState() == Player.STATE_READY) {
            bus.publish(PlayerEvent.state(isPlaying ? PlaybackState.PLAYING : PlaybackState.PAUSED));
        }
    }

    @Override public void onPlayerError(PlaybackException error) {
        // A null exception falls back to a fixed message; otherwise the exception's own message is
        // used, which may itself be null.
        String msg = error != null ? error.getMessage() : "playback error";
        bus.publish(PlayerEvent.error(msg));
        if (callback != null) callback.onPlaybackError(msg);
    }
}
