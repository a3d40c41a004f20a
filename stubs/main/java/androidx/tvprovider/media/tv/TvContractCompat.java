/*
 * Stand-in for androidx.tvprovider written for this project (no registry serves that library).
 * It holds only what homesections/RecommendationSource calls, built on the platform's
 * android.media.tv.TvContract.
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {

    private TvContractCompat() {}

    /** Preview programs of one channel: content://android.media.tv/preview_program?channel=id. */
    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    public static final class Channels {
        private Channels() {}

        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
    }
}
