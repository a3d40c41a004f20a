/*
 * Stacks full-size panel views in a FrameLayout and slides between them horizontally; the top page
 * can take focus, and the pages under it are blocked from focus. One animating flag makes push and
 * pop ignore calls while a slide is running, so only one transition runs at a time. push adds the
 * new page to the stack only when its slide-in ends, while pop takes the top page off the stack at
 * once and detaches its view when its slide-out ends.
 */
package com.elmevel.ai.topbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 模块内【主层向右】push 面板容器。
 *
 * push(child, panel)：新层 w→0 从右侧滑入，旧层 0→-w 向左滑出，
 *   同时对旧层 setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS) 锁焦点；
 *   动画结束才入栈并请求焦点。
 * pop()：出栈层 0→w 向右滑出（结束后移除并 onLeave）；新顶层 -w→0 滑回并恢复焦点。
 * ≤1 层时 pop 不出层，交给 {@link #setOnBackAtRoot} 设置的回调处理。
 */
public final class PageStackView extends FrameLayout {

    /** 根层 back（栈仅剩 1 层）时由调用方处理。 */
    public interface OnBackAtRoot { void onBackAtRoot(); }

    /**
     * Duration in milliseconds shared by every slide, so each paired slide-in and slide-out finish
     * together.
     */
    private static final int ANIM_MS = 420;

    /**
     * Called by pop when the stack holds one page or none.
     */
    private OnBackAtRoot backAtRoot;
    private final Deque<Page> stack = new ArrayDeque<>();
    /**
     * Set when a transition starts and cleared in its end action; while it is true, push and pop
     * return at once.
     */
    private boolean animating;

    public PageStackView(@NonNull Context context) { super(context); }
    public PageStackView(@NonNull Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    public void setOnBackAtRoot(@Nullable OnBackAtRoot l) { backAtRoot = l; }

    public int size() { return stack.size(); }

    /**
     * 向右 push 子层。
     */
    public void push(@NonNull ViewGroup child, @NonNull LauncherPanel panel) {
        // A push made during a transition is dropped, not queued.
        if (child == null || panel == null || animating) return;
        int w = getWidth();
        // Before layout the width is zero, so the push is posted and tried again later.
        if (w == 0) { post(() -> push(child, panel)); return; }

        // e.g. with a width of 1080 the new page starts at x=1080, fully off the right edge, and
        // moves to 0 while the old top page moves to -1080.
        child.setTranslationX(w);      // 停在右侧
        addView(child, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        animating = true;

        // 旧层：锁焦点（FOCUS_BLOCK_DESCENDANTS）+ 左滑出屏
        Page oldTop = stack.isEmpty() ? null : stack.peek();
        if (oldTop != null) {
            oldTop.view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            oldTop.view.animate().translationX(-w).setDuration(ANIM_MS).start();
        }
        // 新层：右侧滑入铺满；动画结束才入栈并请求焦点
        child.animate().translationX(0f).setDuration(ANIM_MS).withEndAction(() -> {
            // The stack only grows here, so size() does not count a page that is still sliding in.
            stack.push(new Page(child, panel));
            child.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            child.post(panel::focusFirst);
            animating = false;
        }).start();
    }

    /**
     * 返回：弹出顶层面板。
     */
    public void pop() {
        if (animating) return;
        // The last page is never popped, so once something has been pushed the stack always keeps
        // at least one page.
        if (stack.size() <= 1) {                 // 父层留守 → 不出层，退回根
            if (backAtRoot != null) backAtRoot.onBackAtRoot();
            return;
        }
        int w = getWidth();
        Page child = stack.pop();
        animating = true;
        // Blocking focus on the leaving page keeps key navigation from landing on it during the
        // slide.
        child.view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // 子层：右滑出屏，完成后摘除
        child.view.animate()
                .translationX(w)
                .setDuration(ANIM_MS)
                .withEndAction(() -> {
                    removeView(child.view);
                    // onLeave runs after the view has been removed, once the page is fully gone.
                    child.panel.onLeave();          // 子层彻底离栈
                    animating = false;
                })
                .start();
        Page parent = stack.peek();
        if (parent != null) {
            parent.view.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // The revealed page gets descendant focus back at once, but it only takes focus when
            // its slide back from -w ends.
            parent.view.animate().translationX(0f).setDuration(ANIM_MS).withEndAction(() -> parent.view.post(parent.panel::focusFirst)).start();
        }
    }

    private static final class Page {
        final ViewGroup view;
        final LauncherPanel panel;
        Page(@NonNull ViewGroup view, @NonNull LauncherPanel panel) { this.view = view; this.panel = panel; }
    }
}
