package com.elmevel.ai.core;

import android.view.KeyEvent;

/**
 * Moves focus between the top bar and the home rows for keys that no view consumed.
 */
public final class NavigationController {

    public enum Region { TOPBAR, HOME }

    /** Implemented by the activity that owns both regions. */
    public interface Host {
        void focusRegion(Region region);
        boolean isFocusOnHomeTopRow();
        void startVoice();
    }

    private final Host host;
    private Region region = Region.HOME;

    public NavigationController(Host host) {
        this.host = host;
    }

    public Region region() { return region; }

    /**
     * UP from the first home row enters the top bar; DOWN or BACK there returns home. BACK on
     * home is consumed so the launcher is never finished. SEARCH and VOICE_ASSIST start voice.
     */
    public boolean onKeyDown(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!host.isFocusOnHomeTopRow()) return false;
                moveTo(Region.TOPBAR);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (region != Region.TOPBAR) return false;
                moveTo(Region.HOME);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (region == Region.TOPBAR) moveTo(Region.HOME);
                return true;
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_VOICE_ASSIST:
                host.startVoice();
                return true;
            default:
                return false;
        }
    }

    /** The region is set first: the host's focus callbacks read it. */
    private void moveTo(Region r) {
        region = r;
        host.focusRegion(r);
    }
}
