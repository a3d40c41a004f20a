/*
 * Binds to the player service named by an action and a package and exposes its AIDL calls as plain
 * methods. Binding completes asynchronously in the ServiceConnection, which stores the service,
 * marks the session CONNECTED, enables the PLAYER capability and registers a playback listener.
 * Until then the calls return false or null, or do nothing. Each call copies the volatile field
 * into a local first, so a concurrent disconnect cannot null it mid-call.
 */
package com.elmevel.ai.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elmevel.ai.capability.Capability;
import com.elmevel.ai.capability.CapabilityManager;
import com.elmevel.ai.eventcenter.EventDispatcher;
import com.elmevel.ai.eventcenter.PlayerEvent;
import com.elmevel.ai.model.Channel;
import com.elmevel.ai.model.PlaybackState;
import com.elmevel.ai.playerapi.IPlaybackListener;
import com.elmevel.ai.playerapi.IPlayerService;
import com.elmevel.ai.playerapi.ipc.ChannelDto;
import com.elmevel.ai.playerapi.ipc.ProgramDto;

import java.util.List;

/**
 * Binds to the Player process via an intent and exposes a typed facade over
 * the AIDL {@link IPlayerService}.
 */
public final class PlayerConnector {

    private static final String TAG = "PlayerConnector";

    private final Context appContext;
    private final EventDispatcher bus;
    private final SessionManager session;
    private final ChannelState channelState;
    private final ProgramState programState;
    private final String bindAction;
    private final String bindPackage;

    private volatile IPlayerService service;

    public PlayerConnector(Context ctx, EventDispatcher bus, SessionManager session,
                           ChannelState channelState, ProgramState programState,
                           String bindAction, String bindPackage) {
        this.appContext = ctx.getApplicationContext();
        this.bus = bus;
        this.session = session;
        this.channelState = channelState;
        this.programState = programState;
        this.bindAction = bindAction;
        this.bindPackage = bindPackage;
    }

    /** Bind the player service. */
    public void connect() {
        // CONNECTING is set before any check, so a missing package moves the session through
        // CONNECTING straight to DISCONNECTED.
        session.set(SessionManager.State.CONNECTING);
        Intent i = new Intent(bindAction);
        // A package makes the intent explicit, which bindService requires on Android 5.0 and
        // later; it throws for an implicit intent, so without a package nothing is bound.
        if (bindPackage == null || bindPackage.isEmpty()) {
            session.set(SessionManager.State.DISCONNECTED);
            return;
        }
        i.setPackage(bindPackage);
        boolean ok = appContext.bindService(i, conn, Context.BIND_AUTO_CREATE);
        // A true result only means the bind request was accepted; CONNECTED comes later from
        // onServiceConnected.
        if (!ok) {
            session.set(SessionManager.State.DISCONNECTED);
            Log.w(TAG, "bindService failed for action=" + bindAction);
        }
    }

    /** Unbind. Safe to call even when never connected. */
    public void disconnect() {
        try {
            IPlayerService s = service;
            // Unregistering before unbinding stops further callbacks; a RemoteException here means
            // the player is already gone, so it is ignored.
            if (s != null) s.unregisterListener(listener);
        } catch (RemoteException ignore) {}
        // unbindService throws IllegalArgumentException when nothing is bound, for example after a
        // failed connect, so disconnect can run at any time.
        try { appContext.unbindService(conn); } catch (IllegalArgumentException ignore) {}
        service = null;
        // No stopped event is published here, because onServiceDisconnected is not called for an
        // unbind the host requests itself.
        session.set(SessionManager.State.DISCONNECTED);
        CapabilityManager.get().disable(Capability.PLAYER);
    }

    public boolean isConnected() {
        return service != null;
    }

    /** Synchronous IPC: returns false if the player is not connected or call failed. */
    public boolean play(String kind, String id) {
        IPlayerService s = service;
        if (s == null) return false;
        // Success means only that the call crossed the process boundary without a RemoteException.
        try { s.play(kind, id); return true; }
        catch (RemoteException re) { Log.w(TAG, "play", re); return false; }
    }

    public List<Channel> channels() {
        IPlayerService s = service;
        // null, not an empty list, signals no connection or a failed call; PlaybackController and
        // FavoriteSync turn it into an empty list.
        if (s == null) return null;
        try { return DtoMapper.toChannels(s.getChannels()); }
        catch (RemoteException e) { return null; }
    }

    public List<Channel> favorites() {
        IPlayerService s = service;
        if (s == null) return null;
        try { return DtoMapper.toChannels(s.getFavorites()); }
        catch (RemoteException e) { return null; }
    }

    public void addFavorite(String id) {
        IPlayerService s = service;
        // Fire-and-forget: while disconnected, or when the remote call fails, the request is lost
        // without notice.
        if (s == null) return;
        try { s.addFavorite(id); } catch (RemoteException ignore) {}
    }

    public void removeFavorite(String id) {
        IPlayerService s = service;
        if (s == null) return;
        try { s.removeFavorite(id); } catch (RemoteException ignore) {}
    }

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IPlayerService.Stub.asInterface(binder);
            session.set(SessionManager.State.CONNECTED);
            CapabilityManager.get().enable(Capability.PLAYER);
            // A failed registration is only logged, leaving the session CONNECTED but with no
            // playback events.
            try { service.registerListener(listener); }
            catch (RemoteException e) { Log.w(TAG, "registerListener", e); }
            Log.i(TAG, "player connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // Runs when the connection drops, such as when the player process dies; a stopped
            // event is then published on the bus.
            session.set(SessionManager.State.DISCONNECTED);
            CapabilityManager.get().disable(Capability.PLAYER);
            bus.publish(PlayerEvent.stopped());
        }
    };

    /**
     * The player invokes these methods over IPC on binder threads, which is why the state holders
     * use volatile fields.
     */
    private final IPlaybackListener.Stub listener = new IPlaybackListener.Stub() {
        @Override
        public void onPlaybackStart(ChannelDto channel, ProgramDto program) {
            // A null channel or program DTO is stored as null, clearing the previous value.
            Channel ch = DtoMapper.toChannel(channel);
            channelState.set(ch);
            programState.set(DtoMapper.toProgram(program));
            bus.publish(PlayerEvent.started(ch, DtoMapper.toProgram(program)));
        }
        @Override
        public void onPlaybackStop() {
            bus.publish(PlayerEvent.stopped());
        }
        @Override
        public void onPlaybackError(int code, String message) {
            bus.publish(PlayerEvent.error(message));
        }
        @Override
        public void onStateChanged(int state) {
            // The raw int from the player is converted with PlaybackState.fromOrdinal, so both
            // processes must agree on its encoding.
            bus.publish(PlayerEvent.state(PlaybackState.fromOrdinal(state)));
        }
    };
}
