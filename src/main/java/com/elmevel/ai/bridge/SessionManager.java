package com.elmevel.ai.bridge;

/**
 * Centralised host<->player session lifecycle. Any module can ask
 * {@link #state()} to decide whether player IPC is allowed.
 */
public final class SessionManager {

    public enum State { DISCONNECTED, CONNECTING, CONNECTED }

    /**
     * Plain volatile writes: the last set wins, with no compare-and-set between states.
     */
    private volatile State state = State.DISCONNECTED;

    public void set(State s) { this.state = s; }
    public State state() { return state; }
    /**
     * CONNECTING counts as not connected.
     */
    public boolean isConnected() { return state == State.CONNECTED; }
}
