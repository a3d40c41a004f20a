/*
 * Binds series items to the portrait poster layout. Artwork loads only for URLs that contain http;
 * anything else shows a placeholder.
 */
package com.elmevel.ai.homesections;

import android.content.Context;
import android.text.TextUtils;

import com.elmevel.ai.R;
import com.elmevel.ai.core.FocusManager;
import com.elmevel.ai.model.Channel;

public final class SeriesCardAdapter extends MediaCardAdapter {

    public SeriesCardAdapter(Context ctx, FocusManager fm, OnCardClick click) {
        super(ctx, fm, click);
    }

    @Override protected int layoutRes() { return R.layout.item_media_card_poster; }

    @Override
    protected void bindImage(VH h, Channel ch) {
        try {
            String logoUrl = ch.logoUrl;
            // This is a substring test, so an android.resource URI, for example, falls to the
            // placeholder branch.
            if (!TextUtils.isEmpty(logoUrl) && logoUrl.contains("http")) {
                displayImageVod(h.image, logoUrl);
            } else {
                // Clearing the image keeps a recycled card from showing earlier artwork over the
                // placeholder.
                h.image.setImageResource(android.R.color.transparent);
                h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
            }
        } catch (Exception e) {
            h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
        }
    }
}
