package com.elmevel.ai.topbar.island;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmevel.ai.R;

/**
 * DynamicIslandView — overlay strip used for "Listening…", "Searching…", etc.
 * Hosted as a WindowManager overlay view when SYSTEM_ALERT_WINDOW is granted,
 * otherwise hosted inside an Activity.
 */
public final class DynamicIslandView extends FrameLayout {

    private final TextView label;
    private final ProgressBar spinner;

    public DynamicIslandView(Context ctx) {
        this(ctx, null);
    }

    public DynamicIslandView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // Alpha 0xCC is about 80% opaque, so content below shows faintly through.
        setBackgroundColor(Color.parseColor("#CC101014"));
        setPadding(dp(20), dp(10), dp(20), dp(10));
        // attachToRoot is true, so the layout's children become children of this FrameLayout and
        // the findViewById calls below resolve.
        LayoutInflater.from(ctx).inflate(R.layout.view_dynamic_island, this, true);
        label = findViewById(R.id.island_label);
        spinner = findViewById(R.id.island_spinner);
        // The strip never takes key focus away from the content beneath it.
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    /**
     * COMPACT always hides the spinner and ignores spinning. A null text shows as an empty label.
     */
    public void render(IslandState state, String text, boolean spinning) {
        switch (state) {
            case HIDDEN:   setVisibility(GONE); break;
            case COMPACT:
                setVisibility(VISIBLE);
                spinner.setVisibility(GONE);
                label.setText(text == null ? "" : text);
                break;
            case EXPANDED:
                setVisibility(VISIBLE);
                spinner.setVisibility(spinning ? VISIBLE : GONE);
                label.setText(text == null ? "" : text);
                break;
        }
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
