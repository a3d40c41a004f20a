/*
 * Holds the airing program in a volatile field, visible across threads; title() reads it once and
 * gives "" when unset.
 */
package com.elmevel.ai.bridge;

import com.elmevel.ai.model.Program;

/** Tracks the EPG program currently airing. */
public final class ProgramState {

    private volatile Program current;

    public void set(Program p) { this.current = p; }
    public Program get() { return current; }

    public String title() {
        Program p = current;
        return p == null ? "" : p.title;
    }
}
