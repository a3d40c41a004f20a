/*
 * Parcelable carrier for one channel sent across the player service binder: five nullable strings
 * written and read in the same fixed order.
 */
package com.elmevel.ai.playerapi.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A channel as the player service sends it. Parcel order: id, name, logoUrl, streamType,
 * streamUrl.
 */
public final class ChannelDto implements Parcelable {

    public String id;
    public String name;
    public String logoUrl;
    public String streamType;
    public String streamUrl;

    public ChannelDto() {}

    /**
     * Must read the fields in exactly the order writeToParcel writes them; reordering or adding a
     * field means changing both methods together, or values shift into the wrong fields.
     */
    private ChannelDto(Parcel in) {
        id = in.readString();
        name = in.readString();
        logoUrl = in.readString();
        streamType = in.readString();
        streamUrl = in.readString();
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(logoUrl);
        out.writeString(streamType);
        out.writeString(streamUrl);
    }

    @Override public int describeContents() { return 0; }

    /**
     * The framework looks up this static field to rebuild instances and arrays from a parcel.
     */
    public static final Creator<ChannelDto> CREATOR = new Creator<ChannelDto>() {
        @Override public ChannelDto createFromParcel(Parcel in) { return new ChannelDto(in); }
        @Override public ChannelDto[] newArray(int size) { return new ChannelDto[size]; }
    };
}
