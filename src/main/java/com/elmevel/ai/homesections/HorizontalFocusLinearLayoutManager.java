/*
 * Lays out a horizontal row of cards and, when a card takes focus, smooth-scrolls it to the
 * container's center line unless it is already within 24 dp of it. A state restore sets a flag
 * that makes focus requests do nothing until the next onLayoutChildren clears it, so restored
 * scroll positions are not undone. smoothScrollToPosition always uses the inner centering
 * scroller, whose distance is the gap between the box center and the target view's center.
 */
package com.elmevel.ai.homesections;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 首页分区里「横向滚动」的 LinearLayoutManager。
 *
 * <ul>
 *   <li>{@code smoothScrollToPosition} 用自定义 scroller，把目标卡片滚到容器中线（而非默认的吸边缘）。</li>
 *   <li>{@code onRequestChildFocus}：卡片已在中线附近时不滚动，否则平滑滚到中线。</li>
 *   <li>{@code restorePending}：恢复状态后、下一次布局前，压制焦点触发的自动滚动。</li>
 * </ul>
 */
public final class HorizontalFocusLinearLayoutManager extends LinearLayoutManager {

    /** 滚屏速度（ms/inch），越小越快。 */
    private static final float SCROLL_MS_PER_INCH = 120f;
    /**
     * 卡片中心偏离容器中线多少 dp 以内，认为「已在中线附近」→ 不滚动。
     */
    private static final float CENTER_TOLERANCE_DP = 24f;

    /** true = 刚恢复状态、尚未重新布局，压制焦点触发的滚动。 */
    private boolean restorePending = false;

    public HorizontalFocusLinearLayoutManager(@NonNull Context context) {
        super(context, RecyclerView.HORIZONTAL, false);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Cleared by the next onLayoutChildren, so only focus requests arriving in between are
        // suppressed.
        restorePending = true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        restorePending = false;
    }

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state,
                                        View child, View focused) {
        if (child == null) return false;
        // 恢复位置期间不主动滚动。
        if (restorePending) return true;
        int pos = getPosition(child);
        if (pos == RecyclerView.NO_POSITION) return false;
        if (getWidth() <= 0 || child.getWidth() <= 0) return false;
        // For example, width 1920 px with no padding gives center 960; at density 2 the tolerance
        // is 48 px, so a card centered at 1000 px is off by 40 and does not scroll.
        int containerCenter = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2;
        int cardCenter = (child.getLeft() + child.getRight()) / 2;
        float density = parent.getResources().getDisplayMetrics().density;
        float tol = CENTER_TOLERANCE_DP * density;
        // Returning false leaves RecyclerView to apply its default scroll-into-view handling.
        if (Math.abs(cardCenter - containerCenter) <= tol) return false;
        parent.smoothScrollToPosition(pos);
        return true;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        CenterSmoothScroller scroller = new CenterSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /** 把目标滚到容器中线的自定义 scroller（水平版）。 */
    private final class CenterSmoothScroller extends LinearSmoothScroller {
        CenterSmoothScroller(Context context) { super(context); }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return HorizontalFocusLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Converts ms per inch into ms per pixel; at 320 dpi this gives 120 / 320 = 0.375 ms
            // per pixel.
            return SCROLL_MS_PER_INCH / displayMetrics.densityDpi;
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd,
                                    int boxStart, int boxEnd, int snapPreference) {
            int targetStart = viewStart;
            int targetEnd = viewEnd;
            // Uses the target's current bounds when it is already laid out, otherwise the bounds
            // passed in.
            View v = findViewByPosition(getTargetPosition());
            if (v != null) {
                targetStart = v.getLeft();
                targetEnd = v.getRight();
            }
            // Example: box 0..1920 and view 1500..1800 give 960 - 1650 = -690, moving the card 690
            // px left onto the center line.
            return (boxStart + boxEnd) / 2 - (targetStart + targetEnd) / 2;
        }
    }
}
