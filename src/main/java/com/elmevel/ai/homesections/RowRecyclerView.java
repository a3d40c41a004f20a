package com.elmevel.ai.homesections;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that keeps D-pad LEFT/RIGHT focus inside the row and reports
 * when LEFT has nowhere to go within the row (first item).
 */
public final class RowRecyclerView extends RecyclerView {

    public interface OnLeftEdgeListener {
        void onLeftEdge();
    }

    private @Nullable OnLeftEdgeListener leftEdgeListener;

    public RowRecyclerView(Context context) { super(context); }

    public RowRecyclerView(Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    public RowRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLeftEdgeListener(@Nullable OnLeftEdgeListener listener) {
        this.leftEdgeListener = listener;
    }

    @Override public View focusSearch(View focused, int direction) {
        View next = super.focusSearch(focused, direction);
        // A null target, the same view, or a view outside this row's item holders means there is
        // no in-row target. UP and DOWN always pass through unchanged.
        if ((direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)
                && (next == null || next == focused || findContainingViewHolder(next) == null)) {
            // no in-row target → consume the key instead of letting focus leave
            // the row. LEFT additionally notifies the listener.
            if (direction == View.FOCUS_LEFT && leftEdgeListener != null) leftEdgeListener.onLeftEdge();
            // Returning the focused view keeps focus where it is, so the key has no effect.
            return focused;
        }
        return next;
    }
}
