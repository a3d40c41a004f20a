/*
 * Contract for one settings page: build its view for a PanelHost, take initial focus, and be told
 * when it is left.
 */
package com.elmevel.ai.topbar;

import android.view.ViewGroup;

/**
 * A settings page shown by a {@link PanelHost}.
 */
public interface LauncherPanel {
    ViewGroup build(PanelHost host);

    /** Moves focus to the page's first item; returns whether focus was taken. */
    boolean focusFirst();

    /** Called when the page is left. */
    default void onLeave() {}
}
