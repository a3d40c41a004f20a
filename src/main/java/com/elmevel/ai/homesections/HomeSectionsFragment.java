/*
 * Shows the home screen's sections as rows in one vertical RecyclerView, with a SectionAdapter
 * built in onCreateView from the host's FocusManager, callbacks that forward to the host, and the
 * top bar reference. setHost and setTopBar must be called before onCreateView, because that is
 * when the adapter reads them. refresh pulls sections from the host's SectionProvider and pushes
 * them only when a signature string of ids and titles changes, does the same after recommendations
 * load asynchronously, and then moves focus. Focus goes to a pending section, else to a saved row
 * and card snapshot, else to the adapter's default. It retries over later frames because rows are
 * laid out asynchronously.
 */
package com.elmevel.ai.homesections;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.R;
import com.elmevel.ai.core.FocusManager;
import com.elmevel.ai.model.Channel;
import com.elmevel.ai.topbar.TopBarView;

import java.util.List;
import java.util.Objects;

/**
 * 首页的分区视图：一个 {@link RecyclerView} 承载全部分区（由 {@link SectionAdapter} 渲染）。
 *
 * <p>自身不持有 TopBar，只接收一个外部引用，交给 {@link SectionAdapter} 并用于
 * 「滚到顶部并把焦点给 TopBar」（{@link #scrollToTopAndFocusTopBar()}）。
 */
public final class HomeSectionsFragment extends Fragment {

    /** 宿主提供的、本 Fragment 需要用到的协作者。 */
    public interface Host {
        /**
         * May return null, in which case refresh and the recommendations callback do nothing.
         */
        SectionProvider sectionProvider();

        void onCardSelected(Channel item);

        FocusManager focusManager();

        void onQuickSettings();

        void onQuickGroupManage();

        /** 在自定义分区中添加应用。 */
        void onCustomAppAdd(String sectionId);

        /** 重命名自定义分区。 */
        void onCustomRename(String sectionId);
    }

    private RecyclerView recyclerView;
    private SectionAdapter adapter;
    private TopBarView topBar;
    /**
     * With no host, card clicks and quick actions are dropped, refresh returns at once, and
     * onCreateView builds a private FocusManager.
     */
    private Host host;

    /** 快照的焦点行（-1 = 没有快照 → 使用默认焦点）。 */
    private int savedFocusRow = -1;
    /** 快照的该行卡片位置（-1 = 没有快照 → 使用该行记住的位置）。 */
    private int savedFocusCard = -1;

    /** 最近一次刷新的数据签名，用于快速判断“数据有没有变”。 */
    private String lastSignature = null;
    /** 下次刷新后要定位的 section id。 */
    private String pendingFocusSectionId = null;

    public void setHost(Host host) {
        this.host = host;
    }

    /**
     * The adapter receives this reference only when it is built in onCreateView, so a later call
     * changes only where scrollToTopAndFocusTopBar sends focus.
     */
    public void setTopBar(TopBarView topBar) {
        this.topBar = topBar;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_sections, container, false);
        recyclerView = root.findViewById(R.id.home_recycler);
        recyclerView.setLayoutManager(new FocusScrollLinearLayoutManager(requireContext()));

        // A FocusManager created here is not shared with anything outside this adapter.
        FocusManager fm = host != null ? host.focusManager() : new FocusManager();
        adapter = new SectionAdapter(fm,
                item -> {
                    if (host != null)
                        host.onCardSelected(item);
                },
                this::refresh,
                topBar,
                /* Quick Settings */ () -> {
                    if (host != null)
                        host.onQuickSettings();
                },
                /* Quick Group Manage */ () -> {
                    if (host != null)
                        host.onQuickGroupManage();
                },
                /* Custom App Add */ sectionId -> {
                    if (host != null)
                        host.onCustomAppAdd(sectionId);
                },
                /* Custom Rename */ sectionId -> {
                    if (host != null)
                        host.onCustomRename(sectionId);
                });
        recyclerView.setAdapter(adapter);
        // The new adapter holds no sections yet, so the next refresh must push them whatever the
        // last signature was.
        lastSignature = null;
        // 在列表最后一项的底部额外预留半个屏幕的滚动空间，让最后行可以滚到中间。
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                    @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the last adapter item gets the extra bottom gap; for example, a 1080 px
                // tall list gives it 540 px.
                int pos = parent.getChildAdapterPosition(view);
                if (pos == adapter.getItemCount() - 1) {
                    int viewportHeight = parent.getHeight();
                    // The height is 0 before the first layout, so no gap is added on that pass.
                    if (viewportHeight > 0)
                        outRect.bottom = viewportHeight / 2;
                }
            }
        });
        // 让持有焦点的行最后绘制，放大的卡片不会被相邻行压住。
        recyclerView.setChildDrawingOrderCallback((childCount, i) -> {
            // Each call scans every child for focus, since the callback gets no focus information.
            int focused = -1;
            for (int f = 0; f < childCount; f++) {
                if (recyclerView.getChildAt(f).hasFocus()) {
                    focused = f;
                    break;
                }
            }
            if (focused < 0)
                return i;
            if (i == childCount - 1)
                return focused;
            return i >= focused ? i + 1 : i;
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the shared top bar view from this list, so the next view's list can hold it.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads sections and restores focus.
        refresh();
    }

    /** 清掉焦点快照和数据签名。 */
    public void resetState() {
        // Clearing the signature forces the next refresh to push sections even if they are
        // unchanged.
        savedFocusRow = -1;
        savedFocusCard = -1;
        lastSignature = null;
    }

    /** 刷新后定位到指定 section。 */
    public void focusSection(@NonNull String sectionId) {
        pendingFocusSectionId = sectionId;
        refresh();
    }

    /**
     * 从 {@link SectionProvider} 重新抓取内容并刷新 UI。
     */
    public void refresh() {
        // Before onCreateView there is no adapter, so calls from focusSection or the adapter's own
        // refresh callback do nothing.
        if (adapter == null || host == null || host.sectionProvider() == null)
            return;
        List<Section> liveSections = host.sectionProvider().sections();
        String liveSignature = signatureOf(liveSections);
        // If the ids, titles and item ids match the last push, setSections is skipped so the rows
        // already on screen and their focus are left alone.
        if (!Objects.equals(liveSignature, lastSignature)) {
            lastSignature = liveSignature;
            adapter.setSections(liveSections);
        }

        // 异步加载推荐，合并后若数据有变再刷新。
        host.sectionProvider().loadRecommendationsAsync(recommendations -> {
            if (adapter == null || host == null || host.sectionProvider() == null)
                return;
            // Compared against whatever was pushed last, which may be the plain list pushed above;
            // an unchanged merge costs no rebind.
            List<Section> mergedSections = host.sectionProvider().sectionsWith(recommendations);
            String mergedSignature = signatureOf(mergedSections);
            if (Objects.equals(mergedSignature, lastSignature))
                return;
            lastSignature = mergedSignature;
            adapter.setSections(mergedSections);
        });

        // Focus is set right after the synchronous push, before the recommendations callback can
        // replace the sections.
        if (pendingFocusSectionId != null) {
            String target = pendingFocusSectionId;
            pendingFocusSectionId = null;
            focusSectionNow(target);
        } else {
            // 优先恢复快照焦点，否则定位到默认位置。
            focusLast();
        }
    }

    /** 用于快速判断数据是否变化。 */
    private String signatureOf(@Nullable List<Section> sections) {
        // An empty string is not equal to the initial null, so the first refresh still passes the
        // null list to the adapter.
        if (sections == null)
            return "";
        StringBuilder sb = new StringBuilder(256);
        for (Section sec : sections) {
            // For example, a section with id live, title Live and items with ids a and b yields
            // live|Live:a,b,; and a null item list yields live|Live:-; so changes to other channel
            // fields such as logo or name do not trigger a push.
            sb.append(sec.id()).append('|').append(sec.title()).append(':');
            List<Channel> items = sec.items();
            if (items == null) {
                sb.append('-');
            } else {
                for (Channel ch : items)
                    sb.append(ch.id).append(',');
            }
            sb.append(';');
        }
        return sb.toString();
    }

    /** 快照当前焦点。 */
    public void saveFocus() {
        // A row of -1 means nothing in the list had focus; the card is also left at -1 so restore
        // falls back to the row's remembered card, defaulting to 0.
        savedFocusRow = adapter != null ? adapter.currentFocusedRow() : -1;
        // 同时快照该行当前的卡片位置。
        savedFocusCard = (adapter != null && savedFocusRow >= 0)
                ? adapter.rememberedCardPosition(savedFocusRow, -1) : -1;
        Log.d("FocusRestore", "saveFocus 快照焦点行 = " + savedFocusRow + " 卡 = " + savedFocusCard);
    }

    /**
     * 有快照就精确恢复它；否则退回 {@link SectionAdapter#focusLast}。
     *
     * <p>RecyclerView 的子 view 是异步布局的，本帧可能还无法恢复。因此先 post 再试一次，
     * 仍不成功则挂一个 global-layout listener，在之后的布局中最多重试 8 次。
     */
    public void focusLast() {
        if (recyclerView == null)
            return;
        // 本帧就能恢复则不等，否则延后到布局完成再恢复。
        if (focusLastNow())
            return;
        recyclerView.post(() -> {
            if (focusLastNow())
                return;
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private int attempts = 0;

                @Override
                public void onGlobalLayout() {
                    // The counter grows only on failed attempts, so the listener is removed after
                    // success or after the eighth failed layout; if all fail, the snapshot stays
                    // for the next focusLast.
                    if (focusLastNow() || ++attempts >= 8)
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        });
    }

    /** 执行一次恢复；成功时返回 true。 */
    private boolean focusLastNow() {
        if (adapter == null)
            return false;
        // The snapshot is cleared only after a successful exact restore, so failed tries leave it
        // for later retries.
        if (savedFocusRow >= 0) {
            int card = savedFocusCard >= 0 ? savedFocusCard : adapter.rememberedCardPosition(savedFocusRow, 0);
            // 只在窗口有焦点且能精确落到该卡时才消费快照，否则等待重试。
            if (recyclerView.hasWindowFocus() && adapter.focusCardInRowExact(savedFocusRow, card)) {
                Log.d("FocusRestore", "恢复成功 -> 行 " + savedFocusRow + " 卡 " + card);
                savedFocusRow = -1;
                savedFocusCard = -1;
                return true;
            }
            return false;
        }
        // 无快照：交给 SectionAdapter.focusLast 定位默认焦点。
        return adapter.focusLast();
    }

    /** 滚动到目标 section 并把焦点交给它。 */
    private void focusSectionNow(@NonNull String sectionId) {
        if (adapter == null || recyclerView == null)
            return;
        // An unknown id gives a negative position and nothing happens; the pending id has already
        // been cleared by refresh.
        int pos = adapter.sectionPosition(sectionId);
        if (pos < 0)
            return;
        recyclerView.scrollToPosition(pos);
        recyclerView.post(() -> {
            if (adapter.focusSectionById(sectionId))
                return;
            // This listener runs once, on the next layout, and tries again whatever the result.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    adapter.focusSectionById(sectionId);
                }
            });
        });
    }

    /** 焦点回到首页。 */
    public void focusHome() {
        focusLast();
    }

    /**
     * 滚到分区页顶端，并把焦点给 TopBar 的第一个可用控件。
     */
    public void scrollToTopAndFocusTopBar() {
        if (recyclerView == null || topBar == null)
            return;
        recyclerView.scrollToPosition(0);
        // 等滚动生效后再把焦点交给 TopBar。
        recyclerView.post(topBar::focusFirstAvailable);
    }

    /** 当前焦点是否在首个分区行（headerOffset 处）。 */
    public boolean isFocusOnFirstRow() {
        if (recyclerView == null)
            return false;
        View focused = recyclerView.findFocus();
        if (focused == null)
            return false;
        // Rows before headerOffset are headers, so this adapter position is the first section row.
        int headerPos = adapter.headerOffset();
        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(headerPos);
        // A header holder, or no holder because the row is not laid out, counts as not on the
        // first row.
        if (!(vh instanceof SectionAdapter.VH))
            return false;
        return isDescendantOf(vh.itemView, focused);
    }

    /**
     * Walks up the parent chain from node; a node equal to ancestor counts as inside it.
     */
    private static boolean isDescendantOf(View ancestor, View node) {
        while (node != null) {
            if (node == ancestor)
                return true;
            ViewParent parent = node.getParent();
            node = (parent instanceof View) ? (View) parent : null;
        }
        return false;
    }
}
