package com.elmevel.ai.topbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elmevel.ai.R;
import com.elmevel.ai.capability.Capability;
import com.elmevel.ai.capability.CapabilityManager;
import com.elmevel.ai.status.StatusCenter;
import com.elmevel.ai.ui.BackgroundScheduler;
import com.elmevel.ai.ui.UiTheme;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The bar at the top of the home screen: search (mic and keyboard), clock, status icons, the
 * message button with its unread badge, and the settings button. It is item 0 of the home
 * RecyclerView, which detaches and re-attaches this one instance.
 */
public final class TopBarView extends FrameLayout implements StatusCenter.Observer {

    /** Reading order of the controls that can take focus when the bar is entered. */
    private static final int[] FOCUS_ORDER = {
            R.id.mic_wrapper, R.id.message_wrapper, R.id.settings_icon
    };

    private final SearchBarView searchBar;
    private final NetworkStatusView networkStatus;
    private final PlayerStatusView playerStatus;
    private final SyncStatusView syncStatus;
    private final View messageWrapper;
    private final TextView messageBadge;
    private final View settingsIcon;
    private final TextView clock;
    private final SimpleDateFormat clockFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final BackgroundScheduler clockTicker = new BackgroundScheduler();

    public TopBarView(Context context) {
        super(context);
        // Full width: as a RecyclerView item it would otherwise get WRAP x WRAP and sit at the left.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The focus scale of the buttons must not be clipped at the bar's edges.
        setClipChildren(false);
        setClipToPadding(false);
        LayoutInflater.from(context).inflate(R.layout.top_bar_view, this, true);

        searchBar = findViewById(R.id.search_bar);
        networkStatus = findViewById(R.id.network_status);
        playerStatus = findViewById(R.id.player_status);
        syncStatus = findViewById(R.id.sync_status);
        messageWrapper = findViewById(R.id.message_wrapper);
        messageBadge = findViewById(R.id.message_badge);
        settingsIcon = findViewById(R.id.settings_icon);
        clock = findViewById(R.id.clock_view);

        OnFocusChangeListener focusLook = (v, hasFocus) -> {
            // Same look as the mic button of the search bar.
            v.setBackgroundResource(hasFocus
                    ? R.drawable.bg_voice_button_focused : android.R.color.transparent);
            float scale = hasFocus ? 1.15f : 1.0f;
            v.animate().scaleX(scale).scaleY(scale).setDuration(UiTheme.FOCUS_ANIM_MS).start();
        };
        messageWrapper.setOnFocusChangeListener(focusLook);
        settingsIcon.setOnFocusChangeListener(focusLook);
    }

    /** The clock ticks only while the bar is attached; the list detaches it when scrolled away. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The scheduler's first tick comes one interval late, so the time is set at once too. A
        // 10 s tick, as in SettingsDialog, can show a minute up to 10 s late.
        updateClock();
        clockTicker.every(10_000L, this::updateClock);
    }

    @Override
    protected void onDetachedFromWindow() {
        clockTicker.stop();
        super.onDetachedFromWindow();
    }

    private void updateClock() {
        clock.setText(clockFmt.format(new Date()));
    }

    @Override
    public void onStatusChanged(StatusCenter sc) {
        networkStatus.render(sc);
        playerStatus.render(sc);
        syncStatus.render(sc);
    }

    /** Shows the controls that depend on a capability; call once the capabilities are set. */
    public void bindCapabilities() {
        CapabilityManager caps = CapabilityManager.get();
        // Without ASR the mic is only dimmed, not hidden: it stays the way to the keyboard button,
        // which shows only while the mic or itself has focus.
        searchBar.micButton().setAlpha(caps.can(Capability.ASR) ? 1f : 0.4f);
        playerStatus.setVisibility(caps.can(Capability.PLAYER) ? VISIBLE : GONE);
    }

    public void setOnVoiceSearch(SearchBarView.OnVoiceSearch l) { searchBar.setOnVoiceSearch(l); }

    public void setOnTextSearch(SearchBarView.OnTextSearch l) { searchBar.setOnTextSearch(l); }

    public void setOnSettingsClick(Runnable r) {
        settingsIcon.setOnClickListener(v -> r.run());
    }

    /** Wires the message button; it stays hidden until then (the message centre is optional). */
    public void setOnMessageClick(Runnable r) {
        messageWrapper.setOnClickListener(v -> r.run());
        messageWrapper.setVisibility(VISIBLE);
    }

    /** Hides the badge for a count of 0 or less; shows at most "99+". */
    public void setUnreadBadge(int count) {
        if (count <= 0) {
            messageBadge.setVisibility(GONE);
            return;
        }
        messageBadge.setText(count > 99 ? "99+" : String.valueOf(count));
        messageBadge.setVisibility(VISIBLE);
    }

    /**
     * Blocks the bar's controls from D-pad focus search while the home rows have focus, so moving
     * up from the first row is left to the navigation controller.
     */
    public void setFocusEnabled(boolean enabled) {
        setDescendantFocusability(enabled ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Focuses the first visible control in reading order. Returns false when nothing took focus,
     * including while the bar is detached or scrolled out of the list.
     */
    public boolean focusFirstAvailable() {
        if (!isAttachedToWindow() || !isShown()) return false;
        for (int id : FOCUS_ORDER) {
            if (findViewById(id).requestFocus()) return true;
        }
        return false;
    }
}
