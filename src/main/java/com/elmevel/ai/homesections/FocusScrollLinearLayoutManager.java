/*
 * Keeps the focused row of a vertical list on a fixed screen line. onRequestChildFocus checks
 * whether the newly focused child is already within a tolerance of the target center; if not, it
 * records a pending position and registers a single global-layout listener. After the next layout
 * that listener checks the row again and, if it is still off center, calls smoothScrollToPosition,
 * which uses a scroller that computes its distance to put the row on the same target. The target
 * is the padded viewport center until the anchor row is first focused with its top on screen. From
 * then on that row's center stays the target for the life of the manager.
 */
package com.elmevel.ai.homesections;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical LinearLayoutManager that keeps focused rows centered in the visible
 * window during D-pad navigation. Uses a one-shot global layout follow-up to
 * recenter after focus changes.
 */
public final class FocusScrollLinearLayoutManager extends LinearLayoutManager {

    /**
     * The allowed gap between row center and target is scaled by display density. For example, at
     * density 2.0 a row within 48 px of the target counts as centered and triggers no scroll.
     */
    private static final float CENTER_TOLERANCE_DP = 24.0f;
    /**
     * Scroll speed is 100 ms per inch of travel, turned into a per-pixel value by dividing by
     * densityDpi.
     */
    private static final float SCROLL_MS_PER_INCH = 100f;

    /**
     * Remembered so that repeated focus requests for the same row do not start another recenter.
     * It is cleared whenever a scroll is started.
     */
    private int lastFocusedPosition = RecyclerView.NO_POSITION;
    private static final int INVALID_ANCHOR = Integer.MIN_VALUE;
    /** Vertical center of the anchor row, locked the first time it gets focus. */
    private int anchorY = INVALID_ANCHOR;
    /**
     * Set by setAnchorPosition. Until then anchorY is never locked and the padded viewport center
     * is used.
     */
    private int anchorPosition = RecyclerView.NO_POSITION;
    private int pendingRecenterPosition = RecyclerView.NO_POSITION;

    private RecyclerView recenterRecyclerView;
    /**
     * While armed, later requests only overwrite the pending position and recenterRecyclerView.
     * Only one listener is registered at a time, and the most recent focus wins.
     */
    private boolean recenterArmed = false;

    private final ViewTreeObserver.OnGlobalLayoutListener recenterListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            RecyclerView rv = recenterRecyclerView;
            recenterArmed = false;
            int position = pendingRecenterPosition;
            pendingRecenterPosition = RecyclerView.NO_POSITION;
            if (rv == null || position == RecyclerView.NO_POSITION) return;
            // The listener is removed on its first real callback, so the check runs once per
            // request instead of after every later layout.
            rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            View v = findViewByPosition(position);
            // If the row ended up centered after layout, no scroll is needed, and recording it
            // stops a repeat request.
            if (v != null && isCentered(v)) {
                lastFocusedPosition = position;
                return;
            }
            // Clearing the last position means a later focus on this row is not skipped by the
            // equality check in onRequestChildFocus.
            lastFocusedPosition = RecyclerView.NO_POSITION;
            rv.smoothScrollToPosition(position);
        }
    };

    public FocusScrollLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public boolean onRequestChildFocus(@NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state,
                                       @NonNull View child,
                                       @Nullable View focused) {
        if (child == null) return false;
        int position = getPosition(child);
        if (position == RecyclerView.NO_POSITION) return false;
        // Before the list or the row has been measured, centering cannot be judged, so the default
        // focus handling is used.
        if (getHeight() <= 0 || child.getHeight() <= 0) return false;

        // Lock the anchor once, at the vertical center of the anchor row.
        if (anchorY == INVALID_ANCHOR
                && anchorPosition != RecyclerView.NO_POSITION
                && position == anchorPosition
                && child.getTop() >= 0) {
            // Uses the integer midpoint of the row. For example, top 300 and bottom 500 lock
            // anchorY at 400, and all later centering aims there.
            anchorY = (child.getTop() + child.getBottom()) / 2;
        }
        
        // An already centered row is only recorded, and returning false leaves focus scrolling to
        // RecyclerView's default handling.
        if (isCentered(child)) {
            lastFocusedPosition = position;
            return false;
        }

        // A repeat request for the row already being recentered falls back to the default
        // handling.
        if (position == lastFocusedPosition) return false;
        lastFocusedPosition = position;
        requestRecenter(parent, position);
        // Returning true tells RecyclerView the request is handled here, so it does not also
        // scroll the child into view itself.
        return true;
    }

    /**
     * The recenter is deferred until the next global layout, so it works from current child
     * positions. Callers can also use it outside focus changes.
     */
    public void requestRecenter(@NonNull RecyclerView rv, int position) {
        if (rv == null) return;
        pendingRecenterPosition = position;
        recenterRecyclerView = rv;
        if (recenterArmed) return;
        recenterArmed = true;
        rv.getViewTreeObserver().addOnGlobalLayoutListener(recenterListener);
    }

    /**
     * Sets the row whose vertical center becomes the recenter anchor.
     */
    public void setAnchorPosition(int position) {
        this.anchorPosition = position;
    }

    private boolean isCentered(@NonNull View view) {
        // Uses the same target as calculateDtToFit, so a row scrolled there is judged centered
        // afterwards. Without an anchor the target is the middle of the padded height.
        int targetCenter = anchorY != INVALID_ANCHOR
                ? anchorY
                : (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
        int viewCenter = (view.getTop() + view.getBottom()) / 2;
        float density = view.getResources().getDisplayMetrics().density;
        return Math.abs(viewCenter - targetCenter) <= CENTER_TOLERANCE_DP * density;
    }

    @Override
    public void smoothScrollToPosition(@NonNull RecyclerView recyclerView,
                                       @NonNull RecyclerView.State state,
                                       int position) {
        // Replaces the default scroller, so smoothScrollToPosition on the RecyclerView centers the
        // target instead of only making it visible.
        CenterSmoothScroller scroller = new CenterSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    private final class CenterSmoothScroller extends LinearSmoothScroller {
        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return FocusScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel(@NonNull DisplayMetrics displayMetrics) {
            // For example, at 320 dpi this gives 100 / 320 = 0.3125 ms per pixel.
            return SCROLL_MS_PER_INCH / displayMetrics.densityDpi;
        }

        @Override
        protected void onTargetFound(@NonNull View targetView,
                                     @NonNull RecyclerView.State state,
                                     @NonNull RecyclerView.SmoothScroller.Action action) {
            // Both deltas come from calculateDtToFit below, so they are centering offsets. In this
            // vertical-only manager dx is zero.
            int dx = calculateDxToMakeVisible(targetView, getHorizontalSnapPreference());
            int dy = calculateDyToMakeVisible(targetView, getVerticalSnapPreference());
            int distance = (int) Math.sqrt(dx * dx + dy * dy);
            // Halving the default deceleration time makes the final settle quicker. A time that
            // rounds to zero skips the update, so the row is left where it is.
            int time = calculateTimeForDeceleration(distance) / 2;
            if (time > 0) {
                // The deltas are negated because calculateDtToFit returns how far the view must
                // move, while the action scrolls the content the other way.
                action.update(-dx, -dy, time, new DecelerateInterpolator());
            }
        }

        @Override
        public int calculateDtToFit(int viewStart,
                                    int viewEnd,
                                    int boxStart,
                                    int boxEnd,
                                    int snapPreference) {
            // Uses the row's own top and bottom once it is laid out, instead of the decoration-
            // and margin-adjusted bounds passed in.
            View v = findViewByPosition(getTargetPosition());
            if (v != null) {
                viewStart = v.getTop();
                viewEnd = v.getBottom();
            }
            int targetCenter = anchorY != INVALID_ANCHOR
                    ? anchorY
                    : (boxStart + boxEnd) / 2;
            int viewCenter = (viewStart + viewEnd) / 2;
            // The result is positive when the row must move down. For example, anchor 400 and a
            // row spanning 600 to 800 give 400 - 700 = -300, a move of 300 px up.
            return targetCenter - viewCenter;
        }
    }
}
