package com.elmevel.ai.homesections;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that overrides {@link #focusSearch(View, int)} to:
 * <ul>
 *   <li>Resolve UP/DOWN against the cards' on-screen positions via
 *       {@link SectionAdapter#resolveVerticalFocus}.</li>
 *   <li>When there is no visible card in the requested vertical direction,
 *       let the adapter scroll the next/prev row into view and keep the
 *       current focus.</li>
 * </ul>
 */
public final class HomeRecyclerView extends RecyclerView {

    public HomeRecyclerView(Context context) { super(context); }

    public HomeRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public HomeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    public View focusSearch(View focused, int direction) {
        // Only up and down are intercepted; every other direction uses the default search.
        if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
            Adapter<?> adapter = getAdapter();
            if (adapter instanceof SectionAdapter) {
                SectionAdapter sa = (SectionAdapter) adapter;
                View target = sa.resolveVerticalFocus(focused, direction);
                // A card matched by on-screen position wins over the default search.
                if (target != null) return target;
                // No on-screen card in that direction: scroll the row into
                // view and keep focus on the currently focused view.
                if (sa.scrollToRowIfOffscreenAndFocus(focused, direction)) {
                    // Returning the focused view keeps focus in place while the row scrolls into
                    // view.
                    return focused;
                }
            }
        }
        // Reached when the adapter isn't a SectionAdapter or neither helper handled the move.
        return super.focusSearch(focused, direction);
    }

}
