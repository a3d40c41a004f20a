/*
 * Clips an image view to a rounded rectangle that follows its current size. The corner radius
 * comes from a default, the cornerRadius attribute, or a later setCornerRadius call.
 */
package com.elmevel.ai.homesections;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.elmevel.ai.R;

/**
 * ImageView with rounded corners via View Outline (API 21+).
 *
 * Apply corner radius in dp; internally converted to px using display density.
 */
public class RoundedImageView extends AppCompatImageView {

    private static final float DEFAULT_RADIUS_DP = 8f;

    private float radiusPx;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The default is converted from dp to px first; for example, 8 dp at density 2.0 gives 16
        // px, which the attribute below may replace.
        radiusPx = DEFAULT_RADIUS_DP * getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.RoundedImageView, defStyleAttr, 0);
            // getDimension already returns pixels, so the attribute value is used as is and not
            // multiplied by density again.
            radiusPx = a.getDimension(R.styleable.RoundedImageView_cornerRadius, radiusPx);
            a.recycle();
        }
        init();
    }

    private void init() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int w = view.getWidth();
                int h = view.getHeight();
                // Width, height and radius are read when the outline is requested, not stored, so
                // the current size and radius are used.
                outline.setRoundRect(0, 0, w, h, radiusPx);
            }
        });
        setClipToOutline(true);
    }

    /** Set corner radius in dp. */
    public void setCornerRadius(float radiusDp) {
        this.radiusPx = radiusDp * getResources().getDisplayMetrics().density;
        // Without this, the outline already computed would keep the old radius.
        invalidateOutline();
    }
}
