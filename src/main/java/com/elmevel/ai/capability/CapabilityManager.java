package com.elmevel.ai.capability;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide set of enabled {@link Capability} flags. Safe to use from any thread.
 */
public final class CapabilityManager {

    private static final CapabilityManager INSTANCE = new CapabilityManager();

    private final Set<Capability> enabled = ConcurrentHashMap.newKeySet();

    private CapabilityManager() {}

    public static CapabilityManager get() { return INSTANCE; }

    public void enable(Capability c) { enabled.add(c); }

    public void disable(Capability c) { enabled.remove(c); }

    public boolean can(Capability c) { return enabled.contains(c); }
}
