/*
 * Drives a list with D-pad keys and pointer hover instead of touch drags, keeping focus and
 * scrolling in step. Up and down keys move focus to the neighbouring item or, when none is laid
 * out in that direction, scroll by one row height. onScrolled then pulls focus along in the scroll
 * direction. The nested adapter base makes each bound row focusable, turns hover-enter into focus,
 * passes focus changes to the subclass hooks onItemFocus and onItemGetNormal, and forwards clicks
 * to an optional listener.
 */
package com.elmevel.ai.nas.settings.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.nas.settings.nasSetActivity;

import java.util.List;

public class nasRecyclerView extends RecyclerView {

    public nasRecyclerView(Context context) {
        super(context);
    }

    public nasRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public nasRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Move events are consumed here and never reach the children.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return ev.getAction() == MotionEvent.ACTION_MOVE || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The first child's height is the scroll step, so one step equals one row only when rows
        // share that height; with no children the step is 0 and nothing scrolls.
        int height = this.getChildCount() > 0 ? this.getChildAt(0).getHeight() : 0;
        View focusView = this.getFocusedChild();
        if (focusView != null) {
            int keyCode = event.getKeyCode();
            View v;
            // Only up and down are handled here, and only while a child holds focus; every other
            // key, and any key with no focused child, goes to the default dispatch.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                v = FocusFinder.getInstance().findNextFocus(this, focusView, View.FOCUS_UP);
                // Key release is swallowed, so each down event, including auto-repeats, moves
                // focus or scrolls once.
                if (event.getAction() == KeyEvent.ACTION_UP)
                    return true;
                if (v != null) {
                    v.requestFocusFromTouch();
                    return true;
                } else {
                    // With no focusable view above among the laid-out children, the list scrolls
                    // up by one row, and onScrolled then tries to move focus upward.
                    this.smoothScrollBy(0, -height);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    return true;
                v = FocusFinder.getInstance().findNextFocus(this, focusView, View.FOCUS_DOWN);
                if (v != null) {
                    v.requestFocusFromTouch();
                    return true;
                } else {
                    this.smoothScrollBy(0, height);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        View focusView = this.getFocusedChild();
        if (focusView != null) {
            View v;
            // A positive dy means the content moved toward later items, so focus follows downward;
            // a dy of 0 or less searches upward. Example: D-pad down at the last visible row
            // scrolls by the row height, onScrolled sees dy > 0, and focus moves to the view below
            // if FocusFinder finds one.
            if (dy > 0)
                v = FocusFinder.getInstance().findNextFocus(this, focusView, View.FOCUS_DOWN);
            else
                v = FocusFinder.getInstance().findNextFocus(this, focusView, View.FOCUS_UP);
            if (v != null)
                v.requestFocusFromTouch();
        }
    }

    public abstract static class CustomAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Read when a row is bound, so a listener set later reaches a row only after that row is
         * bound again.
         */
        private OnItemClickListener mListener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            mListener = listener;
        }

        protected Context mContext;
        private LayoutInflater mInflater;
        protected List<nasSetActivity.serverData> mData;

        public CustomAdapter(Context context, List<nasSetActivity.serverData> data) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mData = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return onSetViewHolder(mInflater.inflate(onSetItemLayout(), viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {
            onSetItemData(holder, i);
            // Rows must be focusable for the D-pad focus search above and for the focus listener
            // below to fire.
            holder.itemView.setFocusable(true);
            // 移入焦点替代
            holder.itemView.setOnHoverListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        // A hover whose raw X lies outside the parent's on-screen width is
                        // consumed and ignored. Focus is taken only while the list is idle, so
                        // hovering during a scroll does not fight the scroll-driven focus moves.
                        RecyclerView rv = (RecyclerView) holder.itemView.getParent();
                        int[] location = {0, 0};
                        rv.getLocationOnScreen(location);
                        int fx = location[0];
                        if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            if (event.getRawX() > fx + rv.getWidth() || event.getRawX() < fx)
                                return true;
                            v.requestFocusFromTouch();
                            v.requestFocus();
                            focusStatus(v, i);
                        }
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        normalStatus(v, i);
                        break;
                }
                return false;
            });
            // Position i is captured at bind time, so each listener reports the position from its
            // row's last bind.
            holder.itemView.setOnFocusChangeListener((itemView, hasFocus) -> {
                if (hasFocus) {
                    focusStatus(itemView, i);
                } else {
                    normalStatus(itemView, i);
                }
            });
            // 點擊事件
            if (mListener != null) {
                holder.itemView.setOnClickListener(v -> mListener.onItemClick(v, i));
                holder.itemView.setOnLongClickListener(v -> {
                    mListener.onItemLongClick(v, i);
                    return true;
                });
            }
        }

        /**
         * Null views are dropped before the subclass hook runs; normalStatus does the same for
         * focus loss and hover exit.
         */
        private void focusStatus(View view, int i) {
            if (view == null)
                return;
            onItemFocus(view, i);
        }

        private void normalStatus(View view, int i) {
            if (view == null)
                return;
            onItemGetNormal(view, i);
        }

        protected abstract RecyclerView.ViewHolder onSetViewHolder(View itemView);

        protected abstract int onSetItemLayout();

        protected abstract void onSetItemData(RecyclerView.ViewHolder holder, int i);

        protected abstract void onItemFocus(View view, int i);

        protected abstract void onItemGetNormal(View view, int i);

        @Override
        public int getItemCount() {
            // A null list reports zero items without calling getCount, so subclasses can rely on
            // mData being set whenever getCount runs.
            if (mData != null)
                return getCount();
            return 0;
        }

        protected abstract int getCount();

        public interface OnItemClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }
    }
}
