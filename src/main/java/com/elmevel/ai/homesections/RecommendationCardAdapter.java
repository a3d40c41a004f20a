package com.elmevel.ai.homesections;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elmevel.ai.R;
import com.elmevel.ai.core.FocusManager;
import com.elmevel.ai.model.Channel;

import java.io.InputStream;
import java.util.List;

/**
 * Adapter for the Recommendations row — handles BOTH shapes the section mixes:
 *
 *  - <b>Live</b> content: a wide landscape card (layout {@code item_media_card}).
 *  - <b>VOD / Series</b>: the shared portrait poster card
 *    (layout {@code item_media_card_poster}).
 *
 * The viewholder is the shared {@link MediaCardAdapter.VH}. Only layout
 * choice + image binding are recommendations-specific.
 */
public final class RecommendationCardAdapter extends MediaCardAdapter {

    /**
     * View-type ids returned by getItemViewType; onCreateViewHolder maps each one to its layout.
     */
    private static final int TYPE_LIVE = 0;   // wide landscape card
    private static final int TYPE_POSTER = 1; // standard portrait poster card

    public RecommendationCardAdapter(Context ctx, FocusManager fm, OnCardClick click) {
        super(ctx, fm, click);
    }

    /**
     * Base layout. This adapter overrides onCreateViewHolder and picks the layout per view type.
     */
    @Override protected int layoutRes() { return R.layout.item_media_card; }

    @Override public int getItemViewType(int position) {
        Channel ch = data.get(position);
        // Only an exact "live" gets the landscape card. A null or any other stream type gets the
        // poster card.
        return "live".equals(ch.streamType) ? TYPE_LIVE : TYPE_POSTER;
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout must match getItemViewType, because recycled holders are only reused for the
        // same view type.
        int res = (viewType == TYPE_LIVE) ? R.layout.item_media_card : R.layout.item_media_card_poster;
        return new VH(LayoutInflater.from(parent.getContext()).inflate(res, parent, false));
    }

    @Override
    protected void bindImage(VH h, Channel ch) {
        try {
            String cover = ch.logoUrl;
            if (TextUtils.isEmpty(cover)) {
                // Clear the image so a recycled holder does not keep showing the previous card's
                // artwork.
                h.image.setImageResource(android.R.color.transparent);
                h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
                return;
            }
            // Resource URIs are checked before the stream type, so built-in drawables load the
            // same way for live and VOD cards.
            if (cover.startsWith("android.resource")) {
                // Resource URIs are decoded directly; the built-in livetv drawable is
                // always resolved against this app's own package.
                if (cover.contains("/drawable/livetv")) {
                    loadResourceDrawable(h.image, "android.resource://com.elmevel.ai/drawable/livetv");
                } else {
                    loadResourceDrawable(h.image, cover);
                }
            } else if ("live".equals(ch.streamType)) {
                displayImageLive(h.image, cover);
            } else {
                displayImageVod(h.image, cover);
            }
        } catch (Exception e) {
            // Any failure while binding leaves the placeholder background in place.
            h.image.setBackgroundResource(R.drawable.bg_icon_placeholder);
        }
    }

    /**
     * Decode a {@code android.resource://} URI (by numeric id or by type/name) into a Drawable,
     * falling back to a raw bitmap decode and finally to the placeholder background.
     */
    private void loadResourceDrawable(ImageView target, String resourceUri) {
        // Every failure path ends on the placeholder background, so the target is never left
        // without a fallback. The image is cleared first, so a recycled card keeps no earlier
        // artwork.
        target.setImageResource(android.R.color.transparent);
        try {
            Uri uri = Uri.parse(resourceUri);
            // For android.resource URIs the authority is the package that owns the resource.
            String authority = uri.getAuthority();
            List<String> segs = uri.getPathSegments();
            if (authority == null || segs == null || segs.isEmpty()) {
                target.setBackgroundResource(R.drawable.bg_icon_placeholder);
                return;
            }
            // Throws if that package is not installed. The outer catch turns that into the
            // placeholder.
            Resources res = ctx.createPackageContext(authority, 0).getResources();
            int id = segs.size() == 1
                    ? Integer.parseInt(segs.get(0))
                    : res.getIdentifier(segs.get(1), segs.get(0), authority);
            // getIdentifier returns 0 when no resource with that name and type exists.
            if (id == 0) {
                target.setBackgroundResource(R.drawable.bg_icon_placeholder);
                return;
            }
            Drawable drawable = null;
            try { drawable = res.getDrawable(id, null); } catch (Exception ignored) {}
            if (drawable == null) {
                // Fallback for resources getDrawable cannot inflate: decode the raw bytes as a
                // bitmap.
                try {
                    InputStream is = res.openRawResource(id);
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    if (is != null) is.close();
                    if (bm != null) drawable = new BitmapDrawable(bm);
                } catch (Exception ignored) {}
            }
            if (drawable != null) target.setImageDrawable(drawable);
            else target.setBackgroundResource(R.drawable.bg_icon_placeholder);
        } catch (Exception e) {
            target.setBackgroundResource(R.drawable.bg_icon_placeholder);
        }
    }
}
