package com.elmevel.ai.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.elmevel.ai.eventcenter.EventDispatcher;
import com.elmevel.ai.eventcenter.NetworkEvent;

/**
 * Publishes a {@link NetworkEvent} for the default network on start() and on every change.
 * The type is "wifi", "ethernet", "cellular", "other" or "none", never null.
 */
public final class NetworkMonitor {

    private final ConnectivityManager cm;
    private final EventDispatcher bus;

    /** Runs on a connectivity thread; the bus hands events on to its own executor. */
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities nc) { publish(nc); }
        @Override public void onLost(Network n) { publish(null); }
    };

    public NetworkMonitor(Context ctx, EventDispatcher bus) {
        this.cm = (ConnectivityManager) ctx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.bus = bus;
    }

    public void start() {
        publish(cm.getNetworkCapabilities(cm.getActiveNetwork()));
        cm.registerDefaultNetworkCallback(callback);
    }

    public void stop() {
        cm.unregisterNetworkCallback(callback);
    }

    /** Null capabilities mean no default network. Strength is the signal in dBm, if known. */
    private void publish(NetworkCapabilities nc) {
        if (nc == null) {
            bus.publish(new NetworkEvent(false, "none", 0));
            return;
        }
        String type = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                : nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                : "other";
        bus.publish(new NetworkEvent(true, type, nc.getSignalStrength()));
    }
}
