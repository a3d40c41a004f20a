/*
 * Drives a vertical list of home rows: an optional top-bar item at position 0, one item per
 * Section, and a trailing shortcut item, so with a top bar and 3 sections there are 5 items and
 * the footer sits at 4. Each section item hosts its own horizontal card list, whose adapter is
 * created once per section id and cached until detach. One global focus listener derives row
 * highlight, scale, floating titles and the left-side action buttons (hide, rename, delete, move)
 * from the view that just gained focus. Per-row card memory and per-section scroll state let
 * vertical navigation and rebinding return to the last card.
 */
package com.elmevel.ai.homesections;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.R;
import com.elmevel.ai.core.FocusManager;
import com.elmevel.ai.topbar.GroupManagePanel;
import com.elmevel.ai.topbar.TopBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// 外层行：上下滚分组，左右滚卡片
public final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types; TYPE_APPS and TYPE_SECTION both create a VH but stay distinct, so RecyclerView
     * keeps their holders in separate recycle pools.
     */
    private static final int TYPE_TOPBAR = 0;
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_APPS = 2;
    private static final int TYPE_SHORTCUTS = 3;
    /**
     * Push distance in dp for the title and card row when the action buttons open; it is
     * multiplied by display density, so at density 2.0 this is 108 px.
     */
    private static final float GROUP_PUSH_DP = 54f;
    /**
     * At density 2.0 this gives 204 px.
     */
    private static final float GROUP_PUSH_DP_3 = 102f; // 自定义行: 三个图标的展开宽度
    private static final int GROUP_PUSH_ANIM_MS = 120;
    private static final int TITLE_ANIM_MS = 180;
    /**
     * The inner card row of the focused section animates to this scale, and back to 1, over
     * ROW_FOCUS_ANIM_MS milliseconds.
     */
    private static final float ROW_FOCUS_SCALE = 1.08f;
    private static final int ROW_FOCUS_ANIM_MS = 300;

    /**
     * Sections in display order; a section's adapter position is its index plus headerOffset().
     */
    private final List<Section> sections = new ArrayList<>();
    /**
     * focus, click and onAppsChanged are only forwarded to the card adapters; the remaining
     * callbacks are null-checked wherever they are invoked.
     */
    private final FocusManager focus;
    private final MediaCardAdapter.OnCardClick click;
    private final Runnable onAppsChanged;
    private final TopBarView topBar;
    private final Runnable onSettings;
    private final Runnable onGroupManage;
    private final OnCustomAdd onCustomAdd;
    private final OnCustomRename onCustomRename;
    /**
     * Card adapters are cached by section id, so a recycled VH rebound to the same section gets
     * the same adapter and data; both maps are cleared on detach.
     */
    private final Map<String, AppCardAdapter> appAdapters = new HashMap<>();
    private final Map<String, MediaCardAdapter> mediaAdapters = new HashMap<>();
    /// 全局焦点位置追踪（需要找到出现焦点的是哪一行 action icon，再统一收敛其他行）
    private final ViewTreeObserver.OnGlobalFocusChangeListener globalFocusListener = (oldFocus, newFocus) -> {
        // Order for each focus change: remember the row and card, recolor and scale every visible
        // row, update the floating titles, then open or close the action buttons.
        recordFocus(newFocus);
        syncRows();
        syncBottomTitles(newFocus);
        syncGroupActions(newFocus);
    };
    /// 记录每行的焦点卡片位置（避免回收后恢复第一个）
    private final Map<Integer, Integer> lastFocusedCard = new HashMap<>();
    /**
     * Set only between attach and detach; the methods that walk child holders return early while
     * it is null.
     */
    private RecyclerView recyclerView;
    /// 上一个有焦点的分组行位置（用于焦点恢复）
    private int lastFocusedRow = -1;
    /// 当前移动模式下的sectionId（null表示不在移动模式）
    private String moveModeSectionId;
    /**
     * Saved inner-row LayoutManager state keyed by section id, written on focus changes and on
     * recycle, and restored in onBindViewHolder.
     */
    private final Map<String, Parcelable> rowScrollState = new HashMap<>();

    /**
     * Stores collaborators only; a null topBar drops the header item, so sections start at
     * position 0.
     */
    public SectionAdapter(FocusManager focus, MediaCardAdapter.OnCardClick click,
                          Runnable onAppsChanged, TopBarView topBar,
                          Runnable onSettings, Runnable onGroupManage,
                          OnCustomAdd onCustomAdd, OnCustomRename onCustomRename) {
        this.focus = focus;
        this.click = click;
        this.onAppsChanged = onAppsChanged;
        this.topBar = topBar;
        this.onSettings = onSettings;
        this.onGroupManage = onGroupManage;
        this.onCustomAdd = onCustomAdd;
        this.onCustomRename = onCustomRename;
    }

    /**
     * Number of items before the first section: 1 with a top bar, else 0. Every section index is
     * offset by this.
     */
    public int headerOffset() {
        return topBar != null ? 1 : 0;
    }

    // [headerOffset] + [分组Item...] + [shortcuttip]
    private int footerPosition() {
        // The footer follows the last section, e.g. 3 sections with a top bar put the footer at
        // position 4.
        return sections.size() + headerOffset();
    }

    /**
     * Both the plain "apps" row and custom rows use AppCardAdapter; every other id uses a
     * MediaCardAdapter.
     */
    private static boolean isAppsRow(String id) {
        return "apps".equals(id) || CustomAppsSection.isCustomRow(id);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // Kept so the focus and layout helpers can reach child holders; cleared again in
        // onDetachedFromRecyclerView.
        recyclerView = rv;
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        // Passes the first section row's position to the custom layout manager; with any other
        // layout manager nothing is set.
        if (lm instanceof FocusScrollLinearLayoutManager) {
            ((FocusScrollLinearLayoutManager) lm).setAnchorPosition(headerOffset());
        }
        // 监听全局焦点变化以收敛其他行
        rv.getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusListener);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
        // Removed so that focus changes stop reaching this adapter once it is detached.
        rv.getViewTreeObserver().removeOnGlobalFocusChangeListener(globalFocusListener);
        recyclerView = null;
        // Dropping the cached card adapters means the next attach builds fresh ones, filled from
        // sections on first bind.
        appAdapters.clear();
        mediaAdapters.clear();
    }

    /// 收敛所有分组行：遍历所有可见 VH的 row，
    /// 有焦点的行保持白色放大缩小，其他行变灰取消放大缩小
    private void syncRows() {
        if (recyclerView == null) return;
        // Only laid-out children are visited. Rebinding resets scale and titles, and
        // onBindViewHolder posts a resync when the bound row holds focus.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder instanceof VH) {
                VH vh = (VH) holder;
                // hasFocus is true when focus is on any descendant, including the action buttons,
                // so those keep the row highlighted.
                boolean rowFocused = vh.itemView.hasFocus();
                vh.title.setTextColor(vh.title.getContext().getColor(
                        rowFocused ? R.color.white : R.color.dim_grey));
                // Forwards the same focused state, together with the inner row, to whichever card
                // adapter the row uses.
                if (vh.row.getAdapter() instanceof MediaCardAdapter) {
                    ((MediaCardAdapter) vh.row.getAdapter()).setRowFocused(rowFocused, vh.row);
                } else if (vh.row.getAdapter() instanceof AppCardAdapter) {
                    ((AppCardAdapter) vh.row.getAdapter()).setRowFocused(rowFocused, vh.row);
                }
                applyRowScale(vh, rowFocused);
            }
        }
    }

    /**
     * 处理分组操作按钮的展开和收起
     */
    private void syncGroupActions(@Nullable View newFocus) {
        if (recyclerView == null) return;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (!(holder instanceof VH)) continue;
            VH vh = (VH) holder;
            // apps 分组没有操作按钮
            if (vh.sectionId == null || "apps".equals(vh.sectionId)) {
                setActionsVisible(vh, false, false);
                applyRowPush(vh, false, true);
                continue;
            }
            boolean rowFocused = vh.itemView.hasFocus();
            if (!rowFocused) {
                // 行失焦: 退出移动模式、收起操作按钮、撤销偏移
                if (vh.sectionId.equals(moveModeSectionId)) {
                    exitMoveMode(vh);
                }
                setActionsVisible(vh, false, false);
                applyRowPush(vh, false, true);
            } else {
                // Buttons stay open while focus is on one of them. The arrow appears only when the
                // buttons are closed and focus sits on card 0, e.g. moving left onto the first
                // card shows it and moving on to card 1 hides it.
                boolean actionFocused = isActionFocused(vh, newFocus);
                setActionsVisible(vh, actionFocused,
                        !actionFocused && isFirstCardFocused(vh, newFocus));
                applyRowPush(vh, actionFocused, true);
            }
        }
    }

    private void setActionsVisible(VH vh, boolean visible, boolean showArrow) {
        // Delete shows only on custom rows and only when the set is visible; hide and move follow
        // visible directly, and the arrow is set independently.
        boolean deletable = visible && CustomAppsSection.isCustomRow(vh.sectionId);
        vh.actionDelete.setVisibility(deletable ? View.VISIBLE : View.GONE);
        vh.actionHide.setVisibility(visible ? View.VISIBLE : View.GONE);
        vh.actionMove.setVisibility(visible ? View.VISIBLE : View.GONE);
        vh.actionArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
    }

    private boolean isActionFocused(VH vh, @Nullable View focused) {
        // Reference comparison against the three buttons; focus on the arrow does not count.
        return focused != null && (focused == vh.actionDelete
                || focused == vh.actionHide || focused == vh.actionMove);
    }

    private boolean isFirstCardFocused(VH vh, @Nullable View focused) {
        if (focused == null) return false;
        // Returns null when the focused view is outside this row's inner list, such as an action
        // button, so that case yields false.
        RecyclerView.ViewHolder h = vh.row.findContainingViewHolder(focused);
        return h != null && h.getAdapterPosition() == 0;
    }

    /**
     * 把标题和卡片行向右推开, 为展开的操作按钮腾位置
     */
    private void applyRowPush(VH vh, boolean pushed, boolean animate) {
        // Custom rows push further because three buttons open instead of two, e.g. density 1.5
        // gives 153 px instead of 81 px.
        float dp = CustomAppsSection.isCustomRow(vh.sectionId) ? GROUP_PUSH_DP_3 : GROUP_PUSH_DP;
        float target = pushed ? dp * vh.row.getResources().getDisplayMetrics().density : 0f;
        // The non-animated path applies the offset unconditionally and cancels any running push;
        // binding uses it to clear state left by a previous section.
        if (!animate) {
            for (View pushTarget : pushTargets(vh)) {
                pushTarget.animate().cancel();
                pushTarget.setTranslationX(target);
            }
            vh.rowPushed = pushed;
            return;
        }
        // The animated path is skipped when the state already matches, so repeated focus events do
        // not restart the animation.
        if (vh.rowPushed == pushed) return;
        vh.rowPushed = pushed;
        for (View pushTarget : pushTargets(vh)) {
            pushTarget.animate().translationX(target)
                    .setDuration(GROUP_PUSH_ANIM_MS).start();
        }
    }

    private static View[] pushTargets(VH vh) {
        // The floating card titles move with the row so they stay aligned under the pushed cards.
        return new View[]{vh.title, vh.row, vh.title1, vh.title2, vh.title3, vh.title4};
    }

    /* 聚焦元素在有焦点的分组行中平滑放大,之前行平滑缩小至原比例 */
    private void applyRowScale(VH vh, boolean focused) {
        // Same guard as the push: only a change of state starts a scale animation.
        if (vh.rowScaled == focused) return;
        vh.rowScaled = focused;
        float target = focused ? ROW_FOCUS_SCALE : 1f;
        vh.row.animate().scaleX(target).scaleY(target)
                .setDuration(ROW_FOCUS_ANIM_MS).start();
    }

    /**
     * 底部动画标题: 当焦点落在卡片上时，焦点所在分组行平滑显示标题，其他行隐藏标题。
     */
    private void syncBottomTitles(@Nullable View newFocus) {
        if (recyclerView == null) return;
        // Stays null unless focus is on a media card, so app rows never show floating titles.
        String focusedName = null;
        String focusedDesc = null;
        VH focusedVh = null;

        // Walk up from focused view to find which VH and which card inside the row
        if (newFocus != null) {
            RecyclerView.ViewHolder rowHolder = recyclerView.findContainingViewHolder(newFocus);
            if (rowHolder instanceof VH) {
                focusedVh = (VH) rowHolder;
                // This second lookup finds the card within the inner row; for focus on an action
                // button it finds nothing.
                RecyclerView.ViewHolder cardHolder = focusedVh.row.findContainingViewHolder(newFocus);
                if (cardHolder instanceof MediaCardAdapter.VH) {
                    MediaCardAdapter mcAdapter = (MediaCardAdapter) focusedVh.row.getAdapter();
                    if (mcAdapter != null) {
                        int pos = cardHolder.getAdapterPosition();
                        focusedName = mcAdapter.nameAt(pos);
                        focusedDesc = mcAdapter.descriptionAt(pos);
                    }
                }
            }
        }

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (!(holder instanceof VH)) continue;
            VH vh = (VH) holder;
            // Only the row holding the focused media card shows titles; every other visible row is
            // told to hide them.
            boolean hasCardFocus = vh == focusedVh && focusedName != null;

            if (hasCardFocus) {
                vh.title1.setText(focusedName);
                // Falls back to the name when there is no description; title3 and title4 are
                // emptied so text from a reused holder does not show.
                vh.title2.setText(focusedDesc != null ? focusedDesc : focusedName);
                vh.title3.setText("");
                vh.title4.setText("");
            }

            // 仅对焦点所在行播放动画
            if (animateTitles(vh, hasCardFocus)) {
                // A row is recentered only when its titles have just started showing, not when
                // focus moves between cards of a row whose titles are already up.
                int pos = vh.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    requestRecenter(pos);
                }
            }
        }
    }

    /**
     * from top slide+fade in, or hide immediately.
     */
    private boolean animateTitles(VH vh, boolean show) {
        if (vh.titleAnimator != null) {
            // Ending it now runs onAnimationEnd before any new state is set, so the titles stand
            // fully shown and in place.
            vh.titleAnimator.end();
            vh.titleAnimator = null;
        }
        // Any running animation is always ended, even when the visibility state stays the same.
        if (show == vh.titlesShown) return false;
        vh.titlesShown = show;

        if (show) {
            // Slide distance is 8 dp, e.g. 16 px at density 2.0; at t = 0.5 each title sits at -8
            // px with alpha 0.5.
            float slideDist = 8 * vh.title1.getResources().getDisplayMetrics().density;
            // Titles start visible but transparent and raised, so the first frame matches t = 0.
            vh.title1.setVisibility(View.VISIBLE);
            vh.title2.setVisibility(View.VISIBLE);
            vh.title3.setVisibility(View.VISIBLE);
            vh.title4.setVisibility(View.VISIBLE);
            vh.title1.setAlpha(0f);
            vh.title2.setAlpha(0f);
            vh.title3.setAlpha(0f);
            vh.title4.setAlpha(0f);
            vh.title1.setTranslationY(-slideDist);
            vh.title2.setTranslationY(-slideDist);
            vh.title3.setTranslationY(-slideDist);
            vh.title4.setTranslationY(-slideDist);

            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(TITLE_ANIM_MS);
            // The decelerating curve makes most of the fade and slide happen early in the 180 ms.
            anim.setInterpolator(new DecelerateInterpolator(1.6f));
            anim.addUpdateListener(animation -> {
                float t = (float) animation.getAnimatedValue();
                vh.title1.setAlpha(t);
                vh.title2.setAlpha(t);
                vh.title3.setAlpha(t);
                vh.title4.setAlpha(t);
                vh.title1.setTranslationY(-slideDist * (1f - t));
                vh.title2.setTranslationY(-slideDist * (1f - t));
                vh.title3.setTranslationY(-slideDist * (1f - t));
                vh.title4.setTranslationY(-slideDist * (1f - t));
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    vh.title1.setAlpha(1f);
                    vh.title2.setAlpha(1f);
                    vh.title3.setAlpha(1f);
                    vh.title4.setAlpha(1f);
                    vh.title1.setTranslationY(0f);
                    vh.title2.setTranslationY(0f);
                    vh.title3.setTranslationY(0f);
                    vh.title4.setTranslationY(0f);
                    vh.titleAnimator = null;
                }
            });
            vh.titleAnimator = anim;
            anim.start();
            // True tells syncBottomTitles to recenter this row.
            return true;
        } else {
            // 标题隐藏→无任何变换
            vh.title1.setVisibility(View.GONE);
            vh.title2.setVisibility(View.GONE);
            vh.title3.setVisibility(View.GONE);
            vh.title4.setVisibility(View.GONE);
            vh.title1.setAlpha(1f);
            vh.title2.setAlpha(1f);
            vh.title3.setAlpha(1f);
            vh.title4.setAlpha(1f);
            vh.title1.setTranslationY(0f);
            vh.title2.setTranslationY(0f);
            vh.title3.setTranslationY(0f);
            vh.title4.setTranslationY(0f);
            // Hiding never animates and never asks for a recenter.
            return false;
        }
    }

    /**
     * Scrolling is delegated to the custom layout manager; with any other manager the request is
     * ignored.
     */
    private void requestRecenter(int position) {
        if (recyclerView == null) return;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof FocusScrollLinearLayoutManager) {
            ((FocusScrollLinearLayoutManager) lm).requestRecenter(recyclerView, position);
        }
    }

    /// 记录当前焦点所在的行和卡片位置
    private void recordFocus(@Nullable View newFocus) {
        // Nothing is recorded for focus outside section rows, such as the top bar or the shortcut
        // buttons.
        if (recyclerView == null || newFocus == null) return;
        RecyclerView.ViewHolder rowHolder = recyclerView.findContainingViewHolder(newFocus);
        if (!(rowHolder instanceof VH)) return;
        int row = rowHolder.getAdapterPosition();
        if (row == RecyclerView.NO_POSITION) return;
        VH vh = (VH) rowHolder;
        RecyclerView.ViewHolder cardHolder = vh.row.findContainingViewHolder(newFocus);
        // Focus on an action button lies outside the inner list, so it leaves both the remembered
        // card and the scroll state untouched.
        if (cardHolder == null) return;
        int card = cardHolder.getAdapterPosition();
        if (card == RecyclerView.NO_POSITION) return;
        // scroll state is keyed on sectionId (stable across adapter rebuilds), not row position
        if (vh.sectionId != null && vh.row.getLayoutManager() != null) {
            rowScrollState.put(vh.sectionId, vh.row.getLayoutManager().onSaveInstanceState());
        }
        // Card memory is keyed by outer adapter position, which is why moves and removals shift it
        // through swapFocusMemory and removeFocusMemoryAt.
        lastFocusedCard.put(row, card);
        lastFocusedRow = row;
    }

    /**
     * Vertical focus handling: from the shortcut row, UP goes to the last
     * section row; for section rows, resolve the remembered card focus.
     * Returns null to leave default vertical navigation to the framework.
     */
    @Nullable
    public View resolveVerticalFocus(View focused, int direction) {
        if (recyclerView == null || focused == null) return null;
        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(focused);
        if (holder instanceof ShortcutHolder) {
            // UP from the footer targets the last section at footerPosition() - 1, using its
            // remembered card or card 0; DOWN from the footer is left to the framework.
            return direction == View.FOCUS_UP ? sectionCardAt(footerPosition() - 1) : null;
        }
        if (!(holder instanceof VH)) return null;
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return null;
        // e.g. with a top bar and 3 sections, DOWN from position 3 gives 4, the footer, so the
        // settings button is returned; UP from position 1 gives 0, the top bar, which is left to
        // the framework.
        int next = direction == View.FOCUS_UP ? pos - 1 : pos + 1;
        if (next == footerPosition()) return shortcutCardAt(0);
        if (next < headerOffset()) return null;
        // Without a remembered card for the target row the framework chooses the target.
        Integer card = lastFocusedCard.get(next);
        if (card == null) return null;
        RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(next);
        if (!(h instanceof VH)) return null;
        VH vh = (VH) h;
        if (vh.row.getLayoutManager() == null) return null;
        View view = vh.row.getLayoutManager().findViewByPosition(card);
        // Null also when the target row or card is not laid out or the card is not focusable.
        return (view == null || !view.isFocusable()) ? null : view;
    }

    @Nullable
    private View sectionCardAt(int position) {
        if (recyclerView == null) return null;
        // Rejects the top bar and footer positions, so only section rows qualify.
        if (position < headerOffset() || position >= footerPosition()) return null;
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (!(holder instanceof VH)) return null;
        VH vh = (VH) holder;
        if (vh.row.getLayoutManager() == null) return null;
        // Falls back to card 0 when the row never had card focus.
        int card = rememberedCardPosition(position, 0);
        View target = vh.row.getLayoutManager().findViewByPosition(card);
        return (target == null || !target.isFocusable()) ? null : target;
    }

    @Nullable
    private View shortcutCardAt(int index) {
        if (recyclerView == null) return null;
        RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(footerPosition());
        if (!(h instanceof ShortcutHolder)) return null;
        ShortcutHolder sh = (ShortcutHolder) h;
        // Index 0 selects the settings button; any other index selects the group manage button.
        View target = index == 0 ? sh.settings : sh.groupManage;
        return (target == null || !target.isFocusable()) ? null : target;
    }

    /// 如果下一行在屏幕外，滚动到它并程序化聚焦（防止焦点丢失）
    public boolean scrollToRowIfOffscreenAndFocus(View focused, int direction) {
        // Returns true only when it started a scroll and queued a focus request for after layout;
        // false leaves the key to default handling.
        if (recyclerView == null || focused == null) return false;
        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(focused);
        if (!(holder instanceof VH)) return false;
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return false;
        int next = direction == View.FOCUS_UP ? pos - 1 : pos + 1;
        // Positions before the first section and past the footer are rejected, so the top bar is
        // never a target.
        if (next < headerOffset() || next >= getItemCount()) return false;

        // 滚动到底部tip的特殊处理: 目标是ShortcutHolder而不是VH, 布局完成后聚焦第一个快捷按钮
        if (next == footerPosition()) {
            RecyclerView.ViewHolder tipHolder =
                    recyclerView.findViewHolderForAdapterPosition(next);
            // The footer is already laid out, so ordinary focus search can reach it.
            if (tipHolder instanceof ShortcutHolder) return false;
            recyclerView.smoothScrollToPosition(next);
            final int targetRow = next;
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // The listener removes itself once the target holder exists after the scroll, or once
            // the adapter detaches or the footer moves. Until then it is re-checked on every
            // layout pass.
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (recyclerView == null || footerPosition() != targetRow) {
                                vto.removeOnGlobalLayoutListener(this);
                                return;
                            }
                            RecyclerView.ViewHolder h =
                                    recyclerView.findViewHolderForAdapterPosition(targetRow);
                            if (h instanceof ShortcutHolder) {
                                vto.removeOnGlobalLayoutListener(this);
                                View sc = shortcutCardAt(0);
                                if (sc != null) sc.requestFocus();
                            }
                        }
                    });
            return true;
        }

        // 已经可见→不需要额外处理
        RecyclerView.ViewHolder existing = recyclerView.findViewHolderForAdapterPosition(next);
        if (existing instanceof VH) return false;
        recyclerView.smoothScrollToPosition(next);
        final int targetRow = next;
        // The card is chosen before scrolling, from the target row's focus memory with card 0 as
        // fallback.
        final int cardPos = rememberedCardPosition(targetRow, 0);
        final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        // The section id is captured so the listener can tell whether a move or removal shifted
        // the row before layout finished.
        final String targetId = sections.get(targetRow - headerOffset()).id();
        // Dropped once the adapter detaches or the target row moves, so a later layout cannot
        // pull focus to whatever row then sits at targetRow.
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (recyclerView == null || sectionPosition(targetId) != targetRow) {
                            vto.removeOnGlobalLayoutListener(this);
                            return;
                        }
                        RecyclerView.ViewHolder h =
                                recyclerView.findViewHolderForAdapterPosition(targetRow);
                        if (h instanceof VH) {
                            vto.removeOnGlobalLayoutListener(this);
                            // focusCardInRow clamps the card and falls back to card 0 if the
                            // remembered card is not laid out yet.
                            focusCardInRow(targetRow, cardPos);
                        }
                    }
                });
        return true;
    }

    /**
     * Remembered card for an outer position, or the fallback; entries exist only for rows that had
     * card focus.
     */
    public int rememberedCardPosition(int row, int fallback) {
        Integer card = lastFocusedCard.get(row);
        return card != null ? card : fallback;
    }

    public boolean focusCardInRow(int row, int card) {
        if (recyclerView == null) return false;
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(row);
        if (!(holder instanceof VH)) return false;
        VH vh = (VH) holder;
        if (vh.row.getLayoutManager() == null || vh.row.getAdapter() == null) return false;
        int count = vh.row.getAdapter().getItemCount();
        if (count <= 0) return false;
        // Clamps into range: card 7 in a 5-card row becomes 4, and -1 becomes 0.
        int safeCard = Math.min(Math.max(card, 0), count - 1);
        View target = vh.row.getLayoutManager().findViewByPosition(safeCard);
        // The clamped card may be scrolled out of the inner row; then card 0 is tried, which may
        // also be absent.
        if (target == null) {
            target = vh.row.getLayoutManager().findViewByPosition(0);
        }
        return target != null && target.requestFocus();
    }

    /// 严格聚焦指定卡片—不回退到0.主要用于焦点恢复
    public boolean focusCardInRowExact(int row, int card) {
        if (recyclerView == null) return false;
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(row);
        if (!(holder instanceof VH)) return false;
        VH vh = (VH) holder;
        if (vh.row.getLayoutManager() == null || vh.row.getAdapter() == null) return false;
        int count = vh.row.getAdapter().getItemCount();
        if (count <= 0) return false;
        int safeCard = Math.min(Math.max(card, 0), count - 1);
        // Unlike focusCardInRow, a card that is not laid out makes this fail instead of focusing
        // card 0.
        View target = vh.row.getLayoutManager().findViewByPosition(safeCard);
        if (target == null) {
            Log.d("FocusRestore", "focusCardInRowExact 目标卡片未布局 row=" + row + " card=" + safeCard);
            return false;
        }
        return target.requestFocus();
    }

    /// 最近有焦点的row（从未聚焦时为-1）
    public int currentFocusedRow() {
        // Set only in recordFocus.
        return lastFocusedRow;
    }

    /// 查找给定sectionID 的adapter position（用于聚焦和滚动）.
    public int sectionPosition(String sectionId) {
        // NO_POSITION (-1) for an unknown or null id, otherwise the index shifted past the header.
        int idx = indexOfSection(sectionId);
        return idx < 0 ? RecyclerView.NO_POSITION : headerOffset() + idx;
    }

    /// 聚焦指定sectionID的第一张卡片
    public boolean focusSectionById(String sectionId) {
        if (recyclerView == null || sectionId == null) return false;
        int pos = sectionPosition(sectionId);
        if (pos < 0) return false;
        // Always targets card 0, not the remembered card.
        return focusCardInRow(pos, 0);
    }

    /// 聚焦指定分组行；优先恢复该行内的卡片位置
    public boolean focusRow(int row) {
        // Header and footer positions are refused, and because the exact variant is used the
        // remembered card must already be laid out.
        if (row < headerOffset() || row >= getItemCount()) return false;
        int card = rememberedCardPosition(row, 0);
        Log.d("FocusRestore", "focusRow row=" + row + " card=" + card);
        return focusCardInRowExact(row, card);
    }

    /// 恢复上次的焦点（不可用时回退到第一行）
    public boolean focusLast() {
        int row = lastFocusedRow;
        if (row >= headerOffset() && row < getItemCount()) {
            // Lenient variant, so a remembered card that is not laid out falls back to card 0 of
            // the same row.
            if (focusCardInRow(row, rememberedCardPosition(row, 0))) {
                return true;
            }
        }
        int first = headerOffset();
        // With no sections, first equals the footer position, whose holder is not a VH, so this
        // returns false.
        return focusCardInRow(first, rememberedCardPosition(first, 0));
    }

    /**
     * Receives a custom row's id through the callback handed to that row's AppCardAdapter.
     */
    interface OnCustomAdd {
        void onCustomAdd(String sectionId);
    }

    /**
     * Receives a custom row's id after its rename button has collapsed the actions.
     */
    interface OnCustomRename {
        void onCustomRename(String sectionId);
    }

    public void setSections(List<Section> newSections) {
        // Runs before the list changes, so focus leaves any action button while the old holders
        // are still bound.
        collapseActionsBeforeRebuild();
        sections.clear();
        if (newSections != null) sections.addAll(newSections);
        // Cached card adapters are refreshed in place; sections without a cached adapter get their
        // data on first bind.
        for (Section s : sections) {
            if (isAppsRow(s.id())) {
                AppCardAdapter adapter = appAdapters.get(s.id());
                if (adapter != null) adapter.setData(s.items());
            } else {
                MediaCardAdapter adapter = mediaAdapters.get(s.id());
                if (adapter != null) adapter.setData(s.items());
            }
        }
        // Full rebind; each bound row's buttons and push are reset in bindGroupActions.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The footer is always counted, even with no sections: no top bar and no sections gives 1
        // item.
        return sections.size() + headerOffset() + 1; // + shortcuttip
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check comes before the sections lookup because footerPosition() is one past
        // the last section index.
        if (topBar != null && position == 0) return TYPE_TOPBAR;
        if (position == footerPosition()) return TYPE_SHORTCUTS;
        String id = sections.get(position - headerOffset()).id();
        return isAppsRow(id) ? TYPE_APPS : TYPE_SECTION;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_TOPBAR) {
            // Wraps the one TopBarView instance and marks the holder non-recyclable so that
            // instance stays with it.
            TopBarHolder holder = new TopBarHolder(topBar);
            holder.setIsRecyclable(false);
            return holder;
        }
        if (viewType == TYPE_SHORTCUTS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_quick_settings, parent, false);
            return new ShortcutHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_section_row, parent, false);
        VH vh = new VH(v);
        // Each section holder gets its own horizontal layout manager; the card adapter is set
        // later, in bind.
        vh.row.setLayoutManager(new HorizontalFocusLinearLayoutManager(parent.getContext()));
        vh.row.setPivotY(0f); // 锁定顶部，放大时向下扩展
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TopBarHolder) return;
        if (holder instanceof ShortcutHolder) {
            ShortcutHolder sh = (ShortcutHolder) holder;
            // Listeners are reassigned on every bind and check their callbacks for null.
            sh.settings.setOnClickListener(v -> {
                if (onSettings != null) onSettings.run();
            });
            sh.groupManage.setOnClickListener(v -> {
                if (onGroupManage != null) onGroupManage.run();
            });
            return;
        }
        VH vh = (VH) holder;
        // 视图复用：上次scale/translation或动画可能遗留在回收的view上
        vh.row.setScaleX(1f);
        vh.row.setScaleY(1f);
        vh.rowScaled = false;
        // Listeners are removed before cancel so onAnimationEnd does not run against a row being
        // rebound.
        if (vh.titleAnimator != null) {
            vh.titleAnimator.removeAllListeners();
            vh.titleAnimator.cancel();
            vh.titleAnimator = null;
        }
        vh.title1.setVisibility(View.GONE);
        vh.title2.setVisibility(View.GONE);
        vh.title3.setVisibility(View.GONE);
        vh.title4.setVisibility(View.GONE);
        vh.title1.setAlpha(1f);
        vh.title2.setAlpha(1f);
        vh.title3.setAlpha(1f);
        vh.title4.setAlpha(1f);
        vh.title1.setTranslationY(0f);
        vh.title2.setTranslationY(0f);
        vh.title3.setTranslationY(0f);
        vh.title4.setTranslationY(0f);
        vh.titlesShown = false;
        // Only section rows reach this point, so position - headerOffset() is a valid index.
        Section s = sections.get(position - headerOffset());
        vh.title.setText(s.title());
        vh.sectionId = s.id();
        // Resets buttons and push without animation, then installs this section's listeners.
        bindGroupActions(vh, s.id());

        if (isAppsRow(s.id())) {
            AppCardAdapter adapter = appAdapters.get(s.id());
            // The adapter is created and given data once per section id; later data arrives
            // through setSections.
            if (adapter == null) {
                if (CustomAppsSection.isCustomRow(s.id())) {
                    String rowId = s.id();
                    adapter = new AppCardAdapter(vh.itemView.getContext(), focus, onAppsChanged,
                            CustomAppsSection.PREFS_NAME, CustomAppsSection.keyFor(rowId), false,
                            () -> {
                                if (onCustomAdd != null) onCustomAdd.onCustomAdd(rowId);
                            });
                } else {
                    adapter = new AppCardAdapter(vh.itemView.getContext(), focus, onAppsChanged);
                }
                appAdapters.put(s.id(), adapter);
                adapter.setData(s.items());
            }
            // Setting the same adapter again is skipped so the inner row keeps its items and
            // scroll position.
            if (vh.row.getAdapter() != adapter) {
                vh.row.setAdapter(adapter);
            }
        } else {
            MediaCardAdapter adapter = mediaAdapters.get(s.id());
            if (adapter == null) {
                adapter = createCardAdapter(s.id(), vh.itemView.getContext());
                mediaAdapters.put(s.id(), adapter);
                adapter.setData(s.items());
            }
            if (vh.row.getAdapter() != adapter) {
                vh.row.setAdapter(adapter);
            }
        }
        // 通过sectionID（稳定）恢复滚动位置
        Parcelable savedState = rowScrollState.get(s.id());
        if (savedState != null && vh.row.getLayoutManager() != null) {
            vh.row.getLayoutManager().onRestoreInstanceState(savedState);
        }
        vh.wasRecycled = false;

        // 重新绑定有焦点的行时，同步行状态和操作按钮
        if (recyclerView != null && vh.itemView.hasFocus()) {
            recyclerView.post(() -> {
                if (recyclerView == null) return;
                syncRows();
                syncGroupActions(recyclerView.findFocus());
            });
        }
    }

    /// 配置分组操作按钮和交互
    private void bindGroupActions(VH vh, String sectionId) {
        // 重置操作按钮和 row push
        setActionsVisible(vh, false, false);
        // animate=false forces the offset to 0 even if rowPushed already reads false.
        applyRowPush(vh, false, false);
        if ("apps".equals(sectionId)) {
            // apps行：无action，绑定为 null
            vh.row.setOnLeftEdgeListener(null);
            vh.actionDelete.setOnClickListener(null);
            vh.actionDelete.setOnKeyListener(null);
            vh.actionHide.setOnClickListener(null);
            vh.actionMove.setOnClickListener(null);
            vh.actionMove.setOnKeyListener(null);
            vh.actionHide.setOnKeyListener(null);
            vh.actionMove.setForeground(null);
            vh.actionDelete.setNextFocusRightId(View.NO_ID);
            vh.actionHide.setNextFocusRightId(View.NO_ID);
            vh.actionMove.setNextFocusLeftId(View.NO_ID);
            return;
        }
        // 在行左边缘继续向左时展开操作按钮
        vh.row.setOnLeftEdgeListener(() -> expandActions(vh));

        // Each branch sets its icons explicitly because holders are reused across section types.
        if (CustomAppsSection.isCustomRow(sectionId)) {
            // 自定义行: 三个图标: 删除/重命名/移动
            vh.actionDelete.setImageResource(R.drawable.icon_menu_delete);
            vh.actionDelete.setContentDescription(vh.itemView.getContext()
                    .getString(R.string.custom_row_delete));
            vh.actionDelete.setOnClickListener(v -> deleteCustomRow(vh));
            vh.actionDelete.setOnKeyListener(
                    (v, keyCode, event) -> collapseOnBack(vh, keyCode, event));

            vh.actionHide.setImageResource(R.drawable.icon_rename);
            vh.actionHide.setContentDescription(vh.itemView.getContext()
                    .getString(R.string.custom_row_rename));
            vh.actionHide.setOnClickListener(v -> renameCustomRow(vh));
            vh.actionHide.setOnKeyListener(
                    (v, keyCode, event) -> collapseOnBack(vh, keyCode, event));

            vh.actionMove.setImageResource(R.drawable.ic_menu_move2);
            vh.actionMove.setContentDescription(vh.itemView.getContext()
                    .getString(R.string.menu_move));
            vh.actionMove.setOnClickListener(v -> enterMoveMode(vh));

            // Explicit left/right chain delete, rename, move; the move button's key listener is
            // set by applyMoveState.
            vh.actionDelete.setNextFocusRightId(vh.actionHide.getId());
            vh.actionHide.setNextFocusLeftId(vh.actionDelete.getId());
            vh.actionHide.setNextFocusRightId(vh.actionMove.getId());
            vh.actionMove.setNextFocusLeftId(vh.actionHide.getId());

            // Restores the move-mode border and key handling when the row being moved is rebound.
            applyMoveState(vh, sectionId.equals(moveModeSectionId));
            return;
        }

        // Non-custom rows: actionHide hides the group, and actionDelete stays GONE because
        // setActionsVisible only shows it for custom rows.
        vh.actionHide.setImageResource(R.drawable.icon_group_hide);
        vh.actionHide.setContentDescription(vh.itemView.getContext()
                .getString(R.string.group_hide));

        // hide→隐藏分组
        vh.actionHide.setOnClickListener(v -> hideSection(vh));
        vh.actionMove.setOnClickListener(v -> enterMoveMode(vh));

        // BACK 键收回操作按钮
        vh.actionHide.setOnKeyListener((v, keyCode, event) ->
                collapseOnBack(vh, keyCode, event));

        // 操作按钮之间使用 nextFocus 方向键导航
        vh.actionHide.setNextFocusRightId(vh.actionMove.getId());
        vh.actionMove.setNextFocusLeftId(vh.actionHide.getId());

        applyMoveState(vh, sectionId.equals(moveModeSectionId));
    }

    /// 展开操作按钮，将焦点放在移动按钮上
    private void expandActions(VH vh) {
        // recyclerView is needed only for the post below.
        if (vh.sectionId == null || "apps".equals(vh.sectionId) || recyclerView == null) return;
        setActionsVisible(vh, true, false);
        applyRowPush(vh, true, true);
        // Posted to run after the buttons just made VISIBLE are laid out.
        recyclerView.post(vh.actionMove::requestFocus);
    }

    /// 收缩操作按钮，将焦点恢复到第一张卡片
    private void collapseActions(VH vh) {
        // Focus moves to card 0 before the buttons go GONE, so it does not stay on a hidden
        // button; the arrow is shown because focus now sits on card 0.
        int pos = vh.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            focusCardInRow(pos, 0);
        }
        setActionsVisible(vh, false, true);
        applyRowPush(vh, false, true);
    }

    /**
     * 重建前如果焦点位于操作按钮, 先退出移动模式并收起按钮, 将焦点返回到第一张卡片.
     */
    private void collapseActionsBeforeRebuild() {
        if (recyclerView == null) return;
        View focused = recyclerView.findFocus();
        if (focused == null) return;
        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(focused);
        if (!(holder instanceof VH)) return;
        VH vh = (VH) holder;
        // Only acts when focus is on delete, hide or move; card focus is left alone.
        if (!isActionFocused(vh, focused)) return;
        if (vh.sectionId != null && vh.sectionId.equals(moveModeSectionId)) {
            exitMoveMode(vh);
        }
        collapseActions(vh);
    }

    /// BACK 键将 delete/hide 图标收回
    private boolean collapseOnBack(VH vh, int keyCode, KeyEvent event) {
        // Consumes only the down event of BACK; the up event and all other keys pass on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            collapseActions(vh);
            return true;
        }
        return false;
    }

    /// 移动图标上的返回键或向右方向键收回操作按钮
    private boolean moveCollapseOnBackOrRight(VH vh, int keyCode, KeyEvent event) {
        // Used on the move button outside move mode: BACK or DPAD_RIGHT collapses the buttons,
        // since move is the rightmost one.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            collapseActions(vh);
            return true;
        }
        return false;
    }

    /* ── 移动: Up/Down 可重新排列分组, Select/Back 可退出 ───────────── */

    private void enterMoveMode(VH vh) {
        if (vh.sectionId == null || "apps".equals(vh.sectionId)) return;
        // Only one section id is held at a time.
        moveModeSectionId = vh.sectionId;
        applyMoveState(vh, true);
    }

    private void exitMoveMode(VH vh) {
        // Clears the mode globally but redraws only the given row.
        moveModeSectionId = null;
        applyMoveState(vh, false);
    }

    /// 切换移动按钮的边框和按键监听
    private void applyMoveState(VH vh, boolean active) {
        // In move mode the move button gets a border and MoveKeyListener; otherwise BACK or RIGHT
        // collapse the buttons.
        vh.actionMove.setForeground(active
                ? vh.itemView.getContext().getDrawable(R.drawable.bg_border_move_group)
                : null);
        vh.actionMove.setOnKeyListener(active
                ? new MoveKeyListener()
                : (v, keyCode, event) ->
                moveCollapseOnBackOrRight(vh, keyCode, event));
    }

    /// 当前分组与相邻分组交换 dx=-1(上) dx=+1(下)
    private void moveSection(int dx) {
        // dx -1 moves up one index and +1 moves down; out-of-range targets and swaps with the apps
        // row are ignored, e.g. index 0 moving up does nothing.
        if (moveModeSectionId == null || recyclerView == null) return;
        int oldIndex = indexOfSection(moveModeSectionId);
        int newIndex = oldIndex + dx;
        if (oldIndex < 0 || newIndex < 0 || newIndex >= sections.size()) return;
        // apps 行不参与交换
        if ("apps".equals(sections.get(newIndex).id())) return;

        String idA = sections.get(oldIndex).id();
        String idB = sections.get(newIndex).id();
        // The swap is persisted first, with the id order from before the list is swapped,
        // excluding apps.
        GroupManagePanel.swapGroupOrder(context(), idA, idB, currentSectionIds());

        Collections.swap(sections, oldIndex, newIndex);
        int oldPos = oldIndex + headerOffset();
        int newPos = newIndex + headerOffset();
        // Focus memory follows the rows: a remembered card at oldPos moves to newPos, and the
        // reverse.
        swapFocusMemory(oldPos, newPos);
        // notifyItemMoved, rather than a full rebind, keeps the moved holder bound.
        notifyItemMoved(oldPos, newPos);
        // Decorations are recomputed because positions changed.
        recyclerView.invalidateItemDecorations();

        // The scroll is posted so it runs after the move has been applied.
        recyclerView.post(() -> {
            if (recyclerView != null) recyclerView.smoothScrollToPosition(newPos);
        });
    }

    private void hideSection(VH vh) {
        String sectionId = vh.sectionId;
        // Every app-backed row, custom ones included, is refused here.
        if (sectionId == null || isAppsRow(sectionId) || recyclerView == null) return;
        int index = indexOfSection(sectionId);
        if (index < 0) return;

        Context context = vh.itemView.getContext();
        // The hide is persisted before the row leaves the list, and move mode ends if this row was
        // being moved.
        GroupManagePanel.hideGroup(context, sectionId);
        if (sectionId.equals(moveModeSectionId)) exitMoveMode(vh);

        sections.remove(index);
        int pos = index + headerOffset();
        removeFocusMemoryAt(pos);
        notifyItemRemoved(pos);
        recyclerView.invalidateItemDecorations();
        Toast.makeText(context, R.string.group_hidden_tip, Toast.LENGTH_SHORT).show();

        // Focus goes to the row that slid into the removed position, or to the new last row; e.g.
        // with a top bar and 3 sections, removing position 3 leaves the footer at 3, so the target
        // is 2.
        int target = Math.min(pos, footerPosition() - 1);
        if (target >= headerOffset()) {
            recyclerView.post(() -> {
                // If that fails, the first section row is tried.
                if (!focusCardInRow(target, rememberedCardPosition(target, 0))) {
                    focusCardInRow(headerOffset(), rememberedCardPosition(headerOffset(), 0));
                }
            });
        }
    }

    private void deleteCustomRow(VH vh) {
        String sectionId = vh.sectionId;
        if (!CustomAppsSection.isCustomRow(sectionId) || recyclerView == null) return;
        int index = indexOfSection(sectionId);
        if (index < 0) return;

        Context context = vh.itemView.getContext();
        // The row's data and saved order are removed, and its cached adapter is dropped so a later
        // row with this id starts fresh.
        CustomAppsSection.deleteRow(context, sectionId);
        GroupManagePanel.removeGroupOrder(context, sectionId);
        appAdapters.remove(sectionId);
        if (sectionId.equals(moveModeSectionId)) exitMoveMode(vh);

        sections.remove(index);
        int pos = index + headerOffset();
        removeFocusMemoryAt(pos);
        notifyItemRemoved(pos);
        recyclerView.invalidateItemDecorations();
        Toast.makeText(context, R.string.custom_row_deleted, Toast.LENGTH_SHORT).show();

        int target = Math.min(pos, footerPosition() - 1);
        if (target >= headerOffset()) {
            recyclerView.post(() -> {
                if (!focusCardInRow(target, rememberedCardPosition(target, 0))) {
                    focusCardInRow(headerOffset(), rememberedCardPosition(headerOffset(), 0));
                }
            });
        }
    }

    private void renameCustomRow(VH vh) {
        if (!CustomAppsSection.isCustomRow(vh.sectionId)) return;
        // The buttons collapse and focus returns to card 0 before the rename callback runs.
        collapseActions(vh);
        if (onCustomRename != null) onCustomRename.onCustomRename(vh.sectionId);
    }

    private int indexOfSection(String sectionId) {
        for (int i = 0; i < sections.size(); i++) {
            // The first match wins; a null id matches nothing and gives -1.
            if (sections.get(i).id().equals(sectionId)) return i;
        }
        return -1;
    }

    /// 当前分组ids（不含 apps），用于持久化顺序
    private List<String> currentSectionIds() {
        // Custom rows are included; only the plain apps row is left out.
        List<String> ids = new ArrayList<>(sections.size());
        for (Section s : sections) {
            if (!"apps".equals(s.id())) ids.add(s.id());
        }
        return ids;
    }

    private Context context() {
        // Requires attachment; moveSection checks recyclerView before calling this.
        return recyclerView.getContext();
    }

    /// 交换两个位置的 lastFocusedCard 缓存
    private void swapFocusMemory(int posA, int posB) {
        // e.g. {1=3} swapped between 1 and 2 becomes {2=3}; a missing entry stays missing.
        Integer cardA = lastFocusedCard.remove(posA);
        Integer cardB = lastFocusedCard.remove(posB);
        if (cardB != null) lastFocusedCard.put(posA, cardB);
        if (cardA != null) lastFocusedCard.put(posB, cardA);
    }

    /// 移除某一行的缓存后将后续位置的焦点缓存向前移动
    private void removeFocusMemoryAt(int removedPos) {
        // Rows after the removed position shift up by one: {1=2, 2=5, 3=0} with 2 removed becomes
        // {1=2, 2=0}.
        Map<Integer, Integer> shifted = new HashMap<>();
        for (Map.Entry<Integer, Integer> e : lastFocusedCard.entrySet()) {
            int p = e.getKey();
            if (p == removedPos) continue;
            shifted.put(p > removedPos ? p - 1 : p, e.getValue());
        }
        lastFocusedCard.clear();
        lastFocusedCard.putAll(shifted);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Resets what bind would also reset, then saves the inner row's scroll state under its
        // section id before the holder is reused.
        if (holder instanceof VH) {
            VH vh = (VH) holder;
            // 重置回收视图上遗留的scale/translation和标题动画，并保存滚动状态
            vh.row.setScaleX(1f);
            vh.row.setScaleY(1f);
            vh.rowScaled = false;
            // Only the row's translation is zeroed here; applyRowPush in bind resets the title
            // views too.
            vh.row.setTranslationX(0f);
            vh.rowPushed = false;
            if (vh.titleAnimator != null) {
                vh.titleAnimator.removeAllListeners();
                vh.titleAnimator.cancel();
                vh.titleAnimator = null;
            }
            vh.titlesShown = false;
            vh.title1.setTranslationY(0f);
            vh.title2.setTranslationY(0f);
            vh.title3.setTranslationY(0f);
            vh.title4.setTranslationY(0f);
            if (vh.sectionId != null && vh.row.getLayoutManager() != null) {
                rowScrollState.put(vh.sectionId, vh.row.getLayoutManager().onSaveInstanceState());
            }
            vh.wasRecycled = true;
        }
    }

    private MediaCardAdapter createCardAdapter(String id, Context ctx) {
        // Fixed ids get dedicated adapters, ids beginning with "recommendations" get
        // RecommendationCardAdapter, and every other id gets MixedCardAdapter.
        switch (id) {
            case "live":
                return new LiveCardAdapter(ctx, focus, click);
            case "vod":
                return new VodCardAdapter(ctx, focus, click);
            case "series":
                return new SeriesCardAdapter(ctx, focus, click);
            default:
                // recommendations 前缀的分组
                if (id.startsWith("recommendations")) {
                    return new RecommendationCardAdapter(ctx, focus, click);
                }
                return new MixedCardAdapter(ctx, focus, click);
        }
    }

    static final class TopBarHolder extends RecyclerView.ViewHolder {
        TopBarHolder(@NonNull View v) {
            super(v);
        }
    }

    /**
     * Holder for the footer's settings and group manage buttons; their click listeners are
     * assigned in onBindViewHolder.
     */
    static final class ShortcutHolder extends RecyclerView.ViewHolder {
        final View settings;
        final View groupManage;

        ShortcutHolder(@NonNull View v) {
            super(v);
            settings = v.findViewById(R.id.quick_settings);
            groupManage = v.findViewById(R.id.quick_group_manage);
        }
    }

    /**
     * Holder for one section: header title, inner card row, four floating titles that move with
     * the cards, and four left-side buttons.
     */
    static final class VH extends RecyclerView.ViewHolder {
        final TextView title;
        final RowRecyclerView row;
        final TextView title1;
        final TextView title2;
        final TextView title3;
        final TextView title4;
        final ImageView actionDelete;
        final ImageView actionHide;
        final ImageView actionArrow;
        final ImageView actionMove;
        // 标题显示动画（用于取消）
        ValueAnimator titleAnimator;
        // 当前推送状态，用于取消重复的推送动画
        boolean rowPushed;
        // 当前放大状态，避免重复播放缩放动画
        boolean rowScaled;
        // 本行的sectionId，用作滚动状态的key
        String sectionId;
        // 是否被回收过
        boolean wasRecycled;
        // 标题是否正在显示
        boolean titlesShown;

        VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.section_title);
            row = v.findViewById(R.id.section_row);
            title1 = v.findViewById(R.id.section_title1);
            title2 = v.findViewById(R.id.section_title2);
            title3 = v.findViewById(R.id.section_title3);
            title4 = v.findViewById(R.id.section_title4);
            actionDelete = v.findViewById(R.id.section_action_delete);
            actionHide = v.findViewById(R.id.section_action_hide);
            actionArrow = v.findViewById(R.id.section_action_arrow);
            actionMove = v.findViewById(R.id.section_action_move);
        }
    }

    /// 移动模式操作监听： Up/Down 交换分组， Select/Back 退出
    private final class MoveKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events are handled; key-up passes through.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    moveSection(-1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    moveSection(+1);
                    return true;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    // The holder is found from the key's view so the exit redraws the right row;
                    // if it cannot be found the mode is cleared without a redraw.
                    RecyclerView.ViewHolder h = recyclerView == null
                            ? null : recyclerView.findContainingViewHolder(v);
                    if (h instanceof VH) exitMoveMode((VH) h);
                    else moveModeSectionId = null;
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true; // 移动按钮上吞掉左右
                default:
                    return false;
            }
        }
    }
}
