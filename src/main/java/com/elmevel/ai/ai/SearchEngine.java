package com.elmevel.ai.ai;

import com.elmevel.ai.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Matcher for channel names. Pure Java; no external deps.
 *
 * <p>Result order (case-insensitive):
 * <ul>
 *   <li>exact equality first</li>
 *   <li>then prefix matches</li>
 *   <li>then contains matches</li>
 * </ul>
 */
public final class SearchEngine {

    public interface ChannelSource {
        List<Channel> channels();
    }

    private final ChannelSource source;

    public SearchEngine(ChannelSource source) {
        this.source = source;
    }

    /** Returns the best match for the query, or null. */
    public Channel bestMatch(String rawQuery) {
        List<Channel> hits = search(rawQuery);
        return hits.isEmpty() ? null : hits.get(0);
    }

    /**
     * Never returns null. A null or blank query, a null source or a null channel list gives an
     * empty list.
     */
    public List<Channel> search(String rawQuery) {
        List<Channel> out = new ArrayList<Channel>();
        if (rawQuery == null || rawQuery.trim().isEmpty() || source == null) return out;
        final String q = rawQuery.trim().toLowerCase(Locale.ROOT);
        List<Channel> all = source.channels();
        if (all == null) return out;

        List<Channel> exact = new ArrayList<Channel>();
        List<Channel> prefix = new ArrayList<Channel>();
        List<Channel> contains = new ArrayList<Channel>();
        // Each channel lands in at most one bucket, and each bucket keeps source order. Example:
        // query "bbc" over "Sky BBC", "BBC One", "BBC" returns BBC, BBC One, Sky BBC.
        for (Channel c : all) {
            // Entries without a name are skipped rather than failing the whole search.
            if (c == null || c.name == null) continue;
            String name = c.name.toLowerCase(Locale.ROOT);
            if (name.equals(q)) exact.add(c);
            else if (name.startsWith(q)) prefix.add(c);
            else if (name.contains(q)) contains.add(c);
        }
        out.addAll(exact);
        out.addAll(prefix);
        out.addAll(contains);
        return out;
    }
}
