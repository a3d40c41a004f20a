/*
 * Card adapter for a row that mixes apps, on-demand posters and live channels, choosing layout and
 * image per item from its stream type. vod and series items use the poster layout and the poster
 * loader. app items take their banner or icon from the installed package named by the item's id.
 * Everything else uses the live card layout and the live logo loader.
 */
package com.elmevel.ai.homesections;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.elmevel.ai.R;
import com.elmevel.ai.core.FocusManager;
import com.elmevel.ai.model.Channel;

/**
 * 混合类型卡片：直播频道 / VOD 电影-剧集（海报）/ 应用。
 * 每个卡片按自身 streamType 决定样式和封面。
 */
public final class MixedCardAdapter extends MediaCardAdapter {

    private static final int TYPE_LIVE = 0;
    private static final int TYPE_POSTER = 1;

    public MixedCardAdapter(@NonNull Context ctx,
                            @NonNull FocusManager focus,
                            @NonNull OnCardClick click) {
        super(ctx, focus, click);
    }

    @Override
    protected int layoutRes() {
        return R.layout.item_media_card;
    }

    @Override
    public int getItemViewType(int position) {
        // Matching is case-sensitive; app items and items with a null or other type all get the
        // live card layout.
        String st = data.get(position).streamType;
        return ("vod".equals(st) || "series".equals(st))
                ? TYPE_POSTER : TYPE_LIVE;
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Chooses the layout from the view type, so layoutRes() plays no part in this adapter's
        // inflation.
        int lay = viewType == TYPE_POSTER
                ? R.layout.item_media_card_poster : R.layout.item_media_card;
        View v = LayoutInflater.from(parent.getContext()).inflate(lay, parent, false);
        return new VH(v);
    }

    @Override
    protected void bindImage(@NonNull VH h, @NonNull Channel item) {
        // 应用：优先用 banner，没有则用图标；找不到应用则清空。
        if ("app".equals(item.streamType)) {
            try {
                PackageManager pm = ctx.getPackageManager();
                // The item id is used as the package name; a banner takes priority over the icon.
                Drawable banner = pm.getApplicationBanner(item.id);
                if (banner != null) {
                    h.image.setImageDrawable(banner);
                    h.image.setBackground(null);
                } else {
                    h.image.setImageDrawable(pm.getApplicationIcon(item.id));
                    h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // For a package that is not installed the card is left blank, with no placeholder.
                h.image.setImageResource(android.R.color.transparent);
                h.image.setBackground(null);
            }
            return;
        }
        // VOD/系列：海报（2:3 竖版 → displayImageVod）
        if ("vod".equals(item.streamType) || "series".equals(item.streamType)) {
            try {
                String url = item.logoUrl;
                if (!TextUtils.isEmpty(url) && url.contains("http")) {
                    displayImageVod(h.image, url);
                } else {
                    h.image.setImageResource(android.R.color.transparent);
                    h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
                }
            } catch (Exception ignore) {
                h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
            }
            return;
        }
        // 直播频道：频道 logo（→ displayImageLive）
        try {
            // Reached by every item that is neither app nor vod nor series, including a null
            // stream type.
            String url = item.logoUrl;
            if (!TextUtils.isEmpty(url) && url.contains("http")) {
                displayImageLive(h.image, url);
            } else {
                h.image.setImageResource(android.R.color.transparent);
                h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
            }
        } catch (Exception ignore) {
            h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
        }
    }
}
