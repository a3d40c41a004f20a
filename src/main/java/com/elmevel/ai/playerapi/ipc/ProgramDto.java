/*
 * Parcelable carrier for one programme sent across the player service binder; its strings and two
 * long times are written and read in matching order.
 */
package com.elmevel.ai.playerapi.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A programme as the player service sends it. Parcel order: id, title, channelId, startMs,
 * endMs, posterUrl, kind.
 */
public final class ProgramDto implements Parcelable {

    public String id;
    public String title;
    public String channelId;
    public long startMs;
    public long endMs;
    public String posterUrl;
    public String kind;

    public ProgramDto() {}

    /**
     * Mirrors writeToParcel field for field. The two longs sit between channelId and posterUrl, so
     * any mismatch here misreads every field after them.
     */
    private ProgramDto(Parcel in) {
        id = in.readString();
        title = in.readString();
        channelId = in.readString();
        startMs = in.readLong();
        endMs = in.readLong();
        posterUrl = in.readString();
        kind = in.readString();
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeString(channelId);
        out.writeLong(startMs);
        out.writeLong(endMs);
        out.writeString(posterUrl);
        out.writeString(kind);
    }

    /**
     * Returns 0 because no field carries a file descriptor.
     */
    @Override public int describeContents() { return 0; }

    /**
     * Static field that the Parcel machinery requires to rebuild instances and arrays.
     */
    public static final Creator<ProgramDto> CREATOR = new Creator<ProgramDto>() {
        @Override public ProgramDto createFromParcel(Parcel in) { return new ProgramDto(in); }
        @Override public ProgramDto[] newArray(int size) { return new ProgramDto[size]; }
    };
}
