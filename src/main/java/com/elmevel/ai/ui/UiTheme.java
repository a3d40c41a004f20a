package com.elmevel.ai.ui;

/**
 * UiTheme — central design constants for the UI: focus-scale factor and
 * animation timings.
 */
public final class UiTheme {

    private UiTheme() {}

    /** Focus scale when a card gains focus — softly bigger. Value in ‰ (per mille). */
    public static final int FOCUS_SCALE_PERMILLE = 1080; // 8% bigger
    /**
     * Times are in milliseconds. FOCUS_SCALE_PERMILLE divided by 1000 gives the scale factor, so
     * 1080 becomes 1.08.
     */
    public static final long FOCUS_ANIM_MS = 150;
    public static final long BACKGROUND_FADE_MS = 400;
}
