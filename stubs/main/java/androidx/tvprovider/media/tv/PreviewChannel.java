/*
 * Stand-in for androidx.tvprovider written for this project (no registry serves that library).
 * A preview channel read from one cursor row of TvContract.Channels, by column name.
 */
package androidx.tvprovider.media.tv;

import android.database.Cursor;
import android.media.tv.TvContract;

public final class PreviewChannel {

    public static final class Columns {
        private Columns() {}

        /** The columns {@link #fromCursor} reads. */
        public static final String[] PROJECTION = {
                TvContract.Channels._ID,
                TvContract.Channels.COLUMN_PACKAGE_NAME,
                TvContract.Channels.COLUMN_DISPLAY_NAME,
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID,
        };
    }

    private final long id;
    private final String packageName;
    private final String displayName;
    private final String internalProviderId;

    private PreviewChannel(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow(TvContract.Channels._ID));
        packageName = PreviewProgram.string(c, TvContract.Channels.COLUMN_PACKAGE_NAME);
        displayName = PreviewProgram.string(c, TvContract.Channels.COLUMN_DISPLAY_NAME);
        internalProviderId = PreviewProgram.string(c, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID);
    }

    /** Reads the current row; throws when the row has no _id column. */
    public static PreviewChannel fromCursor(Cursor cursor) {
        return new PreviewChannel(cursor);
    }

    public long getId() { return id; }

    public String getPackageName() { return packageName; }

    public CharSequence getDisplayName() { return displayName; }

    public String getInternalProviderId() { return internalProviderId; }
}
