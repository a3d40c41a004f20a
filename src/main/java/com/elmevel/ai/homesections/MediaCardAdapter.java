/*
 * Base adapter for one row of cards that binds each channel's image through a subclass hook and
 * forwards clicks. On focus it scales a card to 1.14 over 150 ms. It dims every card while the row
 * lacks focus by putting a hardware layer on the card with a MULTIPLY color filter. setRowFocused
 * animates the filter color on the cards already visible, and onBindViewHolder applies the current
 * state without animation to cards bound later. Each view holder keeps its running dim animator,
 * so a newer change can cancel an older one first.
 */
package com.elmevel.ai.homesections;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.elmevel.ai.R;
import com.elmevel.ai.core.FocusManager;
import com.elmevel.ai.model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * 一排水平滚动卡片的 RecyclerView 适配器。子类负责填充具体的图片/占位内容。
 *
 * <p>公共职责：
 * <ul>
 *   <li>把点击事件传给外部 {@link OnCardClick}。</li>
 *   <li>焦点动效——获得焦点 1.14×、丢焦点 1.0×，150ms 平滑。</li>
 *   <li>所属行无焦点时卡片变暗。</li>
 * </ul>
 */
public abstract class MediaCardAdapter extends RecyclerView.Adapter<MediaCardAdapter.VH> {

    public interface OnCardClick { void onClick(Channel item); }

    protected final Context ctx;
    protected final OnCardClick click;
    protected final FocusManager focus;
    protected final List<Channel> data = new ArrayList<>();

    private static final long FOCUS_ANIM_MS = 150;

    /** 所属行是否拥有焦点。false 时整行变暗；true 时保持原色。 */
    private boolean rowFocused = false;
    private final int dimColor;
    private final Paint dimPaint;

    public MediaCardAdapter(@NonNull Context ctx,
                            @NonNull FocusManager focus,
                            @NonNull OnCardClick click) {
        this.ctx = ctx;
        this.focus = focus;
        this.click = click;
        this.dimColor = ctx.getColor(R.color.dim_grey);
        this.dimPaint = new Paint();
        // MULTIPLY by the dim color darkens every pixel, while white leaves the colors unchanged,
        // which is why the animation runs between the two.
        dimPaint.setColorFilter(new PorterDuffColorFilter(
                dimColor, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Copies into the adapter's own list and rebinds every card; null leaves the row empty.
     */
    public void setData(@Nullable List<Channel> next) {
        data.clear();
        if (next != null) data.addAll(next);
        notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
        // Reset so that when the adapter is attached again its cards start dimmed and the next
        // setRowFocused(true) is not skipped as a no-op.
        rowFocused = false;
    }

    /**
     * 行焦点变化回调：仅在状态变化时遍历可见子卡片（带动画）。
     * 之后绑定的卡在 onBindViewHolder 中用 applyDim 即时同步。
     */
    public void setRowFocused(boolean hasFocus, @Nullable RecyclerView hostRv) {
        // Repeated calls with the same state return here, so a running animation is not restarted.
        if (hasFocus == rowFocused) return;
        rowFocused = hasFocus;
        // The state is stored even without a RecyclerView, so cards bound later still pick it up.
        if (hostRv == null) return;
        for (int i = 0; i < hostRv.getChildCount(); i++) {
            RecyclerView.ViewHolder vh = hostRv.getChildViewHolder(hostRv.getChildAt(i));
            if (vh instanceof VH) applyDimAnimated((VH) vh, hasFocus);
        }
    }

    private void applyDim(@NonNull VH h, boolean hasFocus) {
        stopDimAnimator(h);
        setDimState(h, !hasFocus);
    }

    /** 动画化 dim 效果：通过 ValueAnimator 驱动 colorFilter 实现平滑过渡。 */
    private void applyDimAnimated(@NonNull VH h, boolean hasFocus) {
        animateDimFilter(h, hasFocus);
    }

    /** 颜色滤镜过渡：获得焦点时从暗色过渡到原色，失去焦点时反之。 */
    private void animateDimFilter(@NonNull VH h, boolean hasFocus) {
        // The holder's field is cleared before cancel, so the cancelled animator's end listener
        // fails its identity check and does not overwrite the new state.
        stopDimAnimator(h);
        int from = hasFocus ? dimColor : Color.WHITE;
        int to = hasFocus ? Color.WHITE : dimColor;
        ValueAnimator anim = ValueAnimator.ofArgb(from, to);
        anim.setDuration(FOCUS_ANIM_MS);
        anim.addUpdateListener(animation -> {
            // Reapplying the layer each frame with a new Paint is how the updated filter color
            // gets onto the view.
            Paint p = new Paint();
            p.setColorFilter(new PorterDuffColorFilter(
                    (int) animation.getAnimatedValue(), PorterDuff.Mode.MULTIPLY));
            h.itemView.setLayerType(View.LAYER_TYPE_HARDWARE, p);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Ignores the end of an animator that has already been replaced or stopped.
                if (h.dimAnimator != animation) return;
                h.dimAnimator = null;
                // Settles on the fixed state; an undimmed card has its hardware layer removed, not
                // just a white filter.
                setDimState(h, !hasFocus);  // 收敛到最终态
            }
        });
        h.dimAnimator = anim;
        anim.start();
    }

    private void stopDimAnimator(@NonNull VH h) {
        ValueAnimator prev = h.dimAnimator;
        h.dimAnimator = null;
        if (prev != null) prev.cancel();
    }

    private void setDimState(@NonNull VH h, boolean dimmed) {
        if (dimmed) {
            h.itemView.setLayerType(View.LAYER_TYPE_HARDWARE, dimPaint);
        } else {
            h.itemView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes(), parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int position) {
        final Channel item = data.get(position);
        // A logo still loading for this card's previous item must not land on the new one.
        Picasso.with(ctx).cancelRequest(h.image);
        bindImage(h, item);

        // 按当前行焦点状态立即同步变暗效果。
        applyDim(h, rowFocused);

        // The listener is set again on each bind so it captures this position's item.
        h.itemView.setOnClickListener(v -> {
            if (click != null) click.onClick(item);
        });
        // 焦点缩放动效。
        h.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // translationZ lifts the enlarged card above its neighbors in the same row.
                ViewCompat.animate(v).scaleX(1.14f).scaleY(1.14f).translationZ(1f).setDuration(FOCUS_ANIM_MS).start();
            } else {
                ViewCompat.animate(v).scaleX(1f).scaleY(1f).translationZ(0f).setDuration(FOCUS_ANIM_MS).start();
            }
        });
    }

    @Override public int getItemCount() { return data.size(); }

    /** 按 position 取名字，越界返回 null。 */
    public @Nullable String nameAt(int position) {
        // For example, with 3 items position 3 or -1 returns null.
        return (position >= 0 && position < data.size()) ? data.get(position).name : null;
    }

    public @Nullable String descriptionAt(int position) {
        return (position >= 0 && position < data.size()) ? data.get(position).description : null;
    }

    @LayoutRes protected abstract int layoutRes();

    protected abstract void bindImage(@NonNull VH h, @NonNull Channel item);

    /** 直播频道 logo：按 320×180 dp 缩放，加载失败显示默认图。 */
    protected void displayImageLive(@NonNull ImageView target, @Nullable String url) {
        // A null or empty url returns without touching the view, so whatever it showed stays.
        if (url == null || url.isEmpty() || target == null) return;
        float density = target.getResources().getDisplayMetrics().density;
        // At density 2 this is 640 by 360 px; centerInside fits the logo inside that box keeping
        // its aspect ratio.
        int w = Math.round(320 * density);
        int h = Math.round(180 * density);
        Log.e("test", "displayImageLive picUrl" + url);
        Picasso.with(target.getContext())
                .load(url)
                .resize(w, h)
                .centerInside()
                .error(R.drawable.livetv)
                .into(target);
    }

    /** VOD/系列 海报：2:3 竖版。 */
    protected void displayImageVod(@NonNull ImageView target, @Nullable String url) {
        if (url == null || url.isEmpty() || target == null) return;
        float density = target.getResources().getDisplayMetrics().density;
        // 400 by 600 dp keeps the 2:3 poster shape; there is no error drawable, so a failed load
        // leaves the view as it was.
        int w = Math.round(400 * density);
        int h = Math.round(600 * density);
        Picasso.with(target.getContext())
                .load(url)
                .resize(w, h)
                .centerInside()
                .into(target);
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView image;
        /** 动画化的 dim 过渡 ValueAnimator，用于取消旧动画避免冲突。 */
        ValueAnimator dimAnimator;

        VH(@NonNull View v) {
            super(v);
            image = v.findViewById(R.id.card_image);
        }
    }
}
