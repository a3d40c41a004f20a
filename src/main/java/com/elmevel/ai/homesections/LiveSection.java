/*
 * Section that presents the channels whose stream type is live (case ignored), reading the
 * provider afresh on every items() call. Each call returns a new list, so the fragment's signature
 * check sees channel changes on its next refresh.
 */
package com.elmevel.ai.homesections;

import androidx.annotation.NonNull;

import com.elmevel.ai.model.Channel;
import com.elmevel.ai.playerapi.IChannelDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播分区：源自 {@link IChannelDataProvider#getChannels()}，按 {@code streamType == "live"} 过滤。
 * 不持有列表副本，每次 {@link #items()} 重新读，保证频道刷新后立即反映。
 */
public final class LiveSection implements Section {
    private final IChannelDataProvider provider;
    private final String title;

    public LiveSection(@NonNull IChannelDataProvider provider, @NonNull String title) {
        this.provider = provider;
        this.title = title;
    }

    @NonNull @Override
    public String title() {
        return title;
    }

    @NonNull @Override
    public String id() {
        return "live";
    }

    @NonNull @Override
    public List<Channel> items() {
        // Builds a new filtered list each time, so callers can hold the result while the
        // provider's list changes.
        return filter(provider.getChannels(), "live");
    }

    /** 按 streamType（忽略大小写）过滤频道。 */
    static List<Channel> filter(@NonNull List<Channel> all, @NonNull String streamType) {
        List<Channel> out = new ArrayList<>();
        for (Channel ch : all) {
            // Calling equalsIgnoreCase on the wanted type means channels with a null stream type
            // are never matched.
            if (streamType.equalsIgnoreCase(ch.streamType)) {
                out.add(ch);
            }
        }
        return out;
    }
}
