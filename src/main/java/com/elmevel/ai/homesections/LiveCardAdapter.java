/*
 * Card adapter for live channels that loads a channel's logo with the live-size loader when
 * logoUrl contains http, and shows a placeholder background otherwise.
 */
package com.elmevel.ai.homesections;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.elmevel.ai.R;
import com.elmevel.ai.core.FocusManager;
import com.elmevel.ai.model.Channel;

/** 直播频道卡片。 */
public final class LiveCardAdapter extends MediaCardAdapter {

    public LiveCardAdapter(@NonNull Context ctx,
                           @NonNull FocusManager focus,
                           @NonNull OnCardClick click) {
        super(ctx, focus, click);
    }

    @Override protected int layoutRes() {
        return R.layout.item_media_card;
    }

    @Override protected void bindImage(VH h, Channel item) {
        try {
            // 直播频道：logoUrl 像真实 URL 时加载，否则走占位。
            String url = item.logoUrl;
            // The substring check also accepts https; null, empty or other values fall to the
            // placeholder.
            if (!TextUtils.isEmpty(url) && url.contains("http")) {
                displayImageLive(h.image, url);
            } else {
                h.image.setImageResource(android.R.color.transparent);
                h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
            }
        } catch (Exception ignore) {
            // On any exception only the background is set, and the image drawable is left as it
            // was.
            h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
        }
    }
}
