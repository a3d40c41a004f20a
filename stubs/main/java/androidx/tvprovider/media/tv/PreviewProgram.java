/*
 * Stand-in for androidx.tvprovider written for this project (no registry serves that library).
 * A preview program read from one cursor row of TvContract.PreviewPrograms, by column name.
 * Absent or null columns read as null, or as -1 for the int columns.
 */
package androidx.tvprovider.media.tv;

import android.database.Cursor;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

public final class PreviewProgram {

    private final long id;
    private final String title;
    private final String description;
    private final String longDescription;
    private final Uri intentUri;
    private final Uri logoUri;
    private final Uri posterArtUri;
    private final Uri thumbnailUri;
    private final int type;
    private final int posterArtAspectRatio;

    private PreviewProgram(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow(PreviewPrograms._ID));
        title = string(c, PreviewPrograms.COLUMN_TITLE);
        description = string(c, PreviewPrograms.COLUMN_SHORT_DESCRIPTION);
        longDescription = string(c, PreviewPrograms.COLUMN_LONG_DESCRIPTION);
        intentUri = uri(c, PreviewPrograms.COLUMN_INTENT_URI);
        logoUri = uri(c, PreviewPrograms.COLUMN_LOGO_URI);
        posterArtUri = uri(c, PreviewPrograms.COLUMN_POSTER_ART_URI);
        thumbnailUri = uri(c, PreviewPrograms.COLUMN_THUMBNAIL_URI);
        type = integer(c, PreviewPrograms.COLUMN_TYPE);
        posterArtAspectRatio = integer(c, PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO);
    }

    /** Reads the current row; throws when the row has no _id column. */
    public static PreviewProgram fromCursor(Cursor cursor) {
        return new PreviewProgram(cursor);
    }

    public long getId() { return id; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getLongDescription() { return longDescription; }

    public Uri getIntentUri() { return intentUri; }

    public Uri getLogoUri() { return logoUri; }

    public Uri getPosterArtUri() { return posterArtUri; }

    public Uri getThumbnailUri() { return thumbnailUri; }

    /** One of the TvContract.PreviewPrograms TYPE_* values, or -1 if unset. */
    public int getType() { return type; }

    /** One of the TvContract.PreviewPrograms ASPECT_RATIO_* values, or -1 if unset. */
    public int getPosterArtAspectRatio() { return posterArtAspectRatio; }

    static String string(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    private static Uri uri(Cursor c, String column) {
        String s = string(c, column);
        return s == null ? null : Uri.parse(s);
    }

    private static int integer(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? -1 : c.getInt(i);
    }
}
