package com.elmevel.ai.homesections;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.elmevel.ai.R;
import com.elmevel.ai.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads preview programs (the Android TV "recommendations" publish) from the platform
 * TV Provider and turns each preview channel into its own {@link Section}.
 *
 * The DB read runs on a single background thread; the result is posted back to the main
 * thread via {@link #loadAsync}.
 */
public final class RecommendationSource {

    /**
     * One thread shared by all instances, so loads run one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are delivered on the main thread so they can touch views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context ctx;
    /**
     * Written on the IO thread and read from the main thread, hence volatile. It is null until the
     * first load finishes.
     */
    private volatile List<Section> lastLoaded;

    public RecommendationSource(Context context) {
        // Hold the application context so a long-lived source does not keep an Activity alive.
        this.ctx = context.getApplicationContext();
    }

    public interface Callback {
        void onLoaded(List<Section> sections);
    }

    /**
     * Kick off a background read; the callback always fires on the main thread. Each preview
     * channel is returned as its own row; channels whose key is listed in {@code hiddenIds}
     * are skipped.
     */
    public void loadAsync(Set<String> hiddenIds, Callback cb) {
        IO.execute(() -> {
            List<Section> out = querySections(hiddenIds);
            // Cache before posting, so cached() already returns this result when the callback
            // runs.
            lastLoaded = out;
            MAIN.post(() -> cb.onLoaded(out));
        });
    }

    /** Most recently loaded sections, if any (thread-safe read of the volatile reference). */
    public List<Section> cached() {
        return lastLoaded;
    }

    private List<Section> querySections(Set<String> hiddenIds) {
        try {
            // Any failure yields an empty list, so the callback still fires.
            return buildSections(hiddenIds);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** One PreviewChannel (one publisher) -> one row. */
    private List<Section> buildSections(Set<String> hiddenIds) {
        List<Section> out = new ArrayList<>();
        for (PreviewChannel channel : queryChannels()) {
            String previewId = channelKey(channel);
            // Hidden channels are skipped before their programs are queried. A null set hides
            // nothing.
            if (hiddenIds != null && hiddenIds.contains(previewId)) continue;
            List<Channel> items = queryPrograms(channel.getId());
            // A channel with no usable programs produces no row.
            if (items.isEmpty()) continue;
            out.add(new RecommendationsSection(previewId, displayName(channel), items));
        }
        return out;
    }

    /**
     * Stable section id for a preview channel: the publisher's package name plus its internal
     * provider id, or the channel id when there is none.
     */
    private String channelKey(PreviewChannel channel) {
        // The key is matched against the hidden set and the saved row order, so its format must
        // stay stable. Package "p" with internal id " x " gives "recommendations_p::x". Package
        // "p" with no internal id and channel id 7 gives "recommendations_p::ch7".
        String pkg = channel.getPackageName() == null ? "unknown" : channel.getPackageName();
        String internalId = channel.getInternalProviderId();
        if (internalId != null && internalId.trim().length() > 0) {
            return "recommendations_" + pkg + "::" + internalId.trim();
        }
        return "recommendations_" + pkg + "::ch" + channel.getId();
    }

    /** All preview (recommendation) channels published to the platform. */
    private List<PreviewChannel> queryChannels() {
        List<PreviewChannel> out = new ArrayList<>();
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI,
                    PreviewChannel.Columns.PROJECTION, TvContract.Channels.COLUMN_TYPE + " = ?",
                    new String[]{ TvContract.Channels.TYPE_PREVIEW }, null);
            if (c == null) return out;
            while (c.moveToNext()) {
                PreviewChannel ch = null;
                // A row that fails to parse is skipped; the other channels are still read.
                try { ch = PreviewChannel.fromCursor(c); } catch (Exception ignored) {}
                if (ch != null) out.add(ch);
            }
        } catch (Exception ignored) {
        } finally {
            // Close in finally so the cursor is released on both the normal path and the error
            // path.
            if (c != null) c.close();
        }
        return out;
    }

    /** Programs of one preview channel -> Channel cards. */
    private List<Channel> queryPrograms(long channelId) {
        List<Channel> out = new ArrayList<>();
        Cursor c = null;
        try {
            Uri uri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId);
            c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (c == null) return out;
            while (c.moveToNext()) {
                // A parse failure here ends the loop. Programs mapped before it are still
                // returned.
                PreviewProgram program = PreviewProgram.fromCursor(c);
                Channel mapped = toChannel(program);
                if (mapped != null) out.add(mapped);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return out;
    }

    private String displayName(PreviewChannel channel) {
        String app = appLabel(channel.getPackageName());
        CharSequence displayName = channel.getDisplayName();
        String display = displayName == null ? "" : displayName.toString().trim();
        // App "A" with display "A" or an empty display gives "A". Display "N" gives "A · N". With
        // no app label and no display, the generic recommended string is used.
        if (display.isEmpty() || display.equalsIgnoreCase(app)) {
            return app.isEmpty() ? ctx.getString(R.string.recommended) : app;
        }
        return app.isEmpty() ? display : app + " · " + display;
    }

    private String appLabel(String packageName) {
        if (packageName == null || packageName.isEmpty()) return "";
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(info);
            if (label != null && label.toString().trim().length() > 0) {
                return label.toString().trim();
            }
        } catch (Exception ignored) {}
        // Falls back to the raw package name. The label is empty only when the package name is
        // null or empty.
        return packageName;
    }

    // ---- Mapping ----

    private static Channel toChannel(PreviewProgram p) {
        if (p == null) return null;
        String title = p.getTitle();
        // Programs without a title are dropped, because a card needs a title.
        if (title == null || title.isEmpty()) return null;

        String streamType = streamTypeFor(p);
        String img = imageUriFor(p, streamType);
        String url = p.getIntentUri() != null ? p.getIntentUri().toString() : null;

        // The "rec:" prefix keeps recommendation ids separate from ids built from the program id
        // alone.
        return new Channel("rec:" + p.getId(), title, img, streamType, null, url, descriptionFor(p));
    }

    private static String descriptionFor(PreviewProgram p) {
        String desc = p.getDescription();
        // Fall back to the long description when the short one is null or blank. Blank results
        // become null.
        if (desc == null || desc.trim().isEmpty()) desc = p.getLongDescription();
        if (desc == null) return null;
        desc = desc.trim();
        return desc.isEmpty() ? null : desc;
    }

    /** Live cards prefer a logo; VOD/Series prefer poster art. */
    private static String imageUriFor(PreviewProgram p, String streamType) {
        Uri uri;
        if ("live".equals(streamType)) {
            // Live: logo, then poster, then thumbnail.
            uri = p.getLogoUri();
            if (uri == null) uri = p.getPosterArtUri();
            if (uri == null) uri = p.getThumbnailUri();
        } else {
            // VOD and series: poster, then thumbnail, then logo.
            uri = p.getPosterArtUri();
            if (uri == null) uri = p.getThumbnailUri();
            if (uri == null) uri = p.getLogoUri();
        }
        return uri == null ? null : uri.toString();
    }

    /**
     * Buckets a program into our three content kinds:
     *   series -> program types TYPE_TV_SERIES, TYPE_TV_SEASON, TYPE_TV_EPISODE
     *   live   -> program types TYPE_EVENT, TYPE_CHANNEL, TYPE_STATION
     *   vod    -> any other type whose poster aspect ratio is ASPECT_RATIO_2_3 or 5; everything else is live
     */
    private static String streamTypeFor(PreviewProgram p) {
        // The program type is checked before the aspect ratio, so a listed type always wins.
        int type = p.getType();
        if (type == TvContract.PreviewPrograms.TYPE_TV_SERIES
                || type == TvContract.PreviewPrograms.TYPE_TV_SEASON
                || type == TvContract.PreviewPrograms.TYPE_TV_EPISODE) {
            return "series";
        }
        if (type == TvContract.PreviewPrograms.TYPE_EVENT
                || type == TvContract.PreviewPrograms.TYPE_CHANNEL
                || type == TvContract.PreviewPrograms.TYPE_STATION) {
            return "live";
        }
        int aspect = p.getPosterArtAspectRatio();
        if (aspect == TvContract.PreviewPrograms.ASPECT_RATIO_2_3 || aspect == 5) {
            return "vod";
        }
        // Anything unmatched counts as live, which also gives it the landscape card.
        return "live";
    }
}
