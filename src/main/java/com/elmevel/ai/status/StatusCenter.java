package com.elmevel.ai.status;

import com.elmevel.ai.capability.Capability;
import com.elmevel.ai.capability.CapabilityManager;
import com.elmevel.ai.eventcenter.Event;
import com.elmevel.ai.eventcenter.EventDispatcher;
import com.elmevel.ai.eventcenter.NetworkEvent;
import com.elmevel.ai.eventcenter.PlayerEvent;
import com.elmevel.ai.eventcenter.SyncEvent;
import com.elmevel.ai.model.PlaybackState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Latest network, sync and player status, taken from the event bus. Snapshots are never null;
 * observers are called on the bus's delivery thread after each change.
 */
public final class StatusCenter {

    public interface Observer {
        void onStatusChanged(StatusCenter sc);
    }

    /** Type is "wifi", "ethernet", another word, or "none"; never null. */
    public static final class NetworkStatus {
        public final boolean connected;
        public final String type;

        NetworkStatus(boolean connected, String type) {
            this.connected = connected;
            this.type = type == null ? "none" : type;
        }
    }

    /** lastSyncMs is 0 until a sync has been reported. */
    public static final class SyncStatus {
        public final long lastSyncMs;
        public final boolean lastSuccess;

        SyncStatus(long lastSyncMs, boolean lastSuccess) {
            this.lastSyncMs = lastSyncMs;
            this.lastSuccess = lastSuccess;
        }
    }

    /** online is whether a player is available (Capability.PLAYER). */
    public static final class PlayerStatus {
        public final boolean online;
        public final PlaybackState state;

        PlayerStatus(boolean online, PlaybackState state) {
            this.online = online;
            this.state = state;
        }
    }

    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private volatile NetworkStatus network = new NetworkStatus(false, "none");
    private volatile SyncStatus sync = new SyncStatus(0, false);
    private volatile PlaybackState playerState = PlaybackState.IDLE;

    /** Subscribes to the NETWORK, SYNC and PLAYER topics. */
    public void bind(EventDispatcher bus) {
        bus.subscribe(Event.Topic.NETWORK, (NetworkEvent e) -> {
            network = new NetworkStatus(e.connected, e.type);
            notifyObservers();
        });
        bus.subscribe(Event.Topic.SYNC, (SyncEvent e) -> {
            sync = new SyncStatus(e.lastSyncMs, e.success);
            notifyObservers();
        });
        bus.subscribe(Event.Topic.PLAYER, (PlayerEvent e) -> {
            playerState = e.state;
            notifyObservers();
        });
    }

    /** Does not call back at once; the observer renders its own first state. */
    public void addObserver(Observer o) { observers.add(o); }

    public void removeObserver(Observer o) { observers.remove(o); }

    public NetworkStatus network() { return network; }

    public SyncStatus sync() { return sync; }

    /** online is read from CapabilityManager on each call, so it is never stale. */
    public PlayerStatus player() {
        return new PlayerStatus(CapabilityManager.get().can(Capability.PLAYER), playerState);
    }

    private void notifyObservers() {
        for (Observer o : observers) o.onStatusChanged(this);
    }
}
