/*
 * Shows a small status strip for voice input and playback. attach builds the view and hosts it in
 * a system overlay window when overlay drawing is allowed and adding the window succeeds;
 * otherwise it places the view in the given ViewGroup. attach also subscribes to player events.
 * Voice callbacks and player events are mapped to strip states, and every update is posted to the
 * main looper. detach unsubscribes and removes the view, and it nulls the view so that queued
 * updates do nothing.
 */
package com.elmevel.ai.topbar.island;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elmevel.ai.ai.VoiceController;
import com.elmevel.ai.eventcenter.Event;
import com.elmevel.ai.eventcenter.EventDispatcher;
import com.elmevel.ai.eventcenter.PlayerEvent;

/**
 * DynamicIslandController — listens for VoiceController UiHook callbacks and
 * player events, and drives the DynamicIslandView.
 */
public final class DynamicIslandController implements VoiceController.UiHook {

    private final Context ctx;
    private final EventDispatcher bus;
    /**
     * Every render and every delayed hide goes through this main-looper handler, so callbacks from
     * any thread reach the view on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private DynamicIslandView view;
    private ViewGroup activityRootFallback;
    /**
     * Records which host the view went into, so detach knows whether to remove it from the
     * WindowManager or from its parent ViewGroup.
     */
    private boolean usingOverlay;
    private EventDispatcher.Listener<PlayerEvent> playerListener;

    public DynamicIslandController(Context ctx, EventDispatcher bus) {
        // The view and the system services are created from the application context, not from the
        // caller's context.
        this.ctx = ctx.getApplicationContext();
        this.bus = bus;
    }

    /** Attach a top-bar. Tries an overlay if SYSTEM_ALERT_WINDOW is granted,
     *  else hosts inside the given fallback ViewGroup. */
    public void attach(ViewGroup activityRootFallback) {
        this.activityRootFallback = activityRootFallback;
        view = new DynamicIslandView(ctx);
        // The view starts GONE before it is added, so nothing shows until the first real state
        // arrives.
        view.render(IslandState.HIDDEN, "", false);

        if (canUseOverlay()) {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The strip is offset from the top by 20 dp; at density 2.0 that is 40 px.
            params.y = dp(20);
            try {
                // If addView throws, for example because the permission was revoked after the
                // check, the catch below hosts the view in the Activity instead.
                wm.addView(view, params);
                usingOverlay = true;
            } catch (Exception e) {
                // Fallback to in-Activity strip if overlay refuses
                attachToActivity();
            }
        } else {
            attachToActivity();
        }

        // A start with a channel shows "▶ " plus the channel name and hides 3 s later, a stop
        // hides at once, and other kinds are ignored.
        playerListener = (PlayerEvent pe) -> {
            if (pe.kind == PlayerEvent.Kind.PLAYBACK_STARTED && pe.channel != null) {
                showCompact("▶ " + pe.channel.name);
                main.postDelayed(() -> render(IslandState.HIDDEN, "", false), 3000L);
            } else if (pe.kind == PlayerEvent.Kind.PLAYBACK_STOPPED) {
                render(IslandState.HIDDEN, "", false);
            }
        };
        // detach removes this same listener instance from the bus.
        bus.subscribe(Event.Topic.PLAYER, playerListener);
    }

    private void attachToActivity() {
        usingOverlay = false;
        // With no fallback root, the view stays unattached and renders have no visible effect.
        if (activityRootFallback == null) return;
        // A view that already has a parent cannot be added again, so this makes the call harmless
        // if the view is already hosted.
        if (view.getParent() != null) return;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        activityRootFallback.addView(view);
    }

    private boolean canUseOverlay() {
        return Settings.canDrawOverlays(ctx);
    }

    // --- VoiceController.UiHook ---

    @Override public void onListening() { render(IslandState.EXPANDED, "Listening…", true); }
    /**
     * The recognized text is wrapped in double quotes, so news shows as "news".
     */
    @Override public void onRecognized(String text) { render(IslandState.EXPANDED, "\"" + text + "\"", true); }
    @Override public void onDone() {
        render(IslandState.EXPANDED, "Searching…", true);
        // The spinner shows for 1.5 s and then the strip hides.
        main.postDelayed(() -> render(IslandState.HIDDEN, "", false), 1500L);
    }
    @Override public void onError(String message) {
        // The message argument is not shown; the label is fixed and the strip hides after 2 s.
        render(IslandState.COMPACT, "Didn't catch that", false);
        main.postDelayed(() -> render(IslandState.HIDDEN, "", false), 2000L);
    }

    /** Show a compact message. */
    public void showCompact(String text) {
        render(IslandState.COMPACT, text, false);
    }

    private void render(IslandState state, String label, boolean spinning) {
        // Posting even when already on the main thread keeps updates in call order, and the null
        // check at run time turns updates queued after detach into no-ops.
        main.post(() -> {
            if (view != null) view.render(state, label, spinning);
        });
    }

    public void detach() {
        // Calling detach before attach, or twice, does nothing.
        if (view == null) return;
        bus.unsubscribe(Event.Topic.PLAYER, playerListener);
        if (usingOverlay) {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            // Errors while removing the overlay window are ignored so that the cleanup below still
            // runs.
            try { wm.removeView(view); } catch (Exception ignore) {}
        } else if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    private int dp(int v) {
        // Pixels are rounded to the nearest integer: 20 dp at density 1.75 gives 35 px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
