package com.elmevel.ai.core;

import android.view.View;

/**
 * Remembers the view that last gained focus. The listener only records; callers animate
 * themselves.
 */
public final class FocusManager {

    private View lastFocused;

    public final View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
        if (hasFocus) lastFocused = v;
    };
}
