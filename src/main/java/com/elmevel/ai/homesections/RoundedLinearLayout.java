/*
 * Clips a LinearLayout and its children to a rounded rectangle with a fixed radius that follows
 * the view's size.
 */
package com.elmevel.ai.homesections;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

/**
 * LinearLayout with rounded corners via View Outline (API 21+).
 */
public class RoundedLinearLayout extends LinearLayout {
    private float radiusDp = 6f;

    public RoundedLinearLayout(Context context) {
        super(context);
        init();
    }

    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        final float density = getResources().getDisplayMetrics().density;
        // The radius is converted once, at construction, and captured by the provider; for
        // example, 6 dp at density 1.5 becomes 9 px.
        final float radius = radiusDp * density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Size is read on each request, so the rounding follows layout changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
