package com.elmevel.ai.homesections;

import android.content.Context;

import com.elmevel.ai.R;
import com.elmevel.ai.bridge.PlaybackHistory;
import com.elmevel.ai.mediasources.MediaSource;
import com.elmevel.ai.mediasources.SourceManager;
import com.elmevel.ai.playerapi.IChannelDataProvider;
import com.elmevel.ai.playerapi.IFavoriteDataProvider;
import com.elmevel.ai.topbar.GroupManagePanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Builds section list; register new sections here. */
public final class SectionProvider {

    private final IChannelDataProvider channels;
    private final IFavoriteDataProvider favorites;
    private final PlaybackHistory history;
    private final SourceManager sources;
    private final RecommendationSource recommendations;
    private final Context ctx;

    public SectionProvider(IChannelDataProvider channels, IFavoriteDataProvider favorites,
                           PlaybackHistory history, SourceManager sources,
                           Context context) {
        this.channels = channels;
        this.favorites = favorites;
        this.history = history;
        this.sources = sources;
        this.recommendations = new RecommendationSource(context);
        this.ctx = context;
    }

    /**
     * Uses whatever the last async load cached. Before that, the cache is null and no
     * recommendation rows appear.
     */
    public List<Section> sections() { return buildSections(recommendations.cached()); }

    /** Rebuild with freshly loaded recommendation sections. */
    public List<Section> sectionsWith(List<Section> loadedRecommendations) {
        return buildSections(loadedRecommendations);
    }

    /**
     * Kick off an async read of the Android TV "recommendations" preview programs.
     * Sections are loaded per preview channel; hidden recommendation rows are skipped.
     */
    public void loadRecommendationsAsync(RecommendationSource.Callback cb) {
        recommendations.loadAsync(GroupManagePanel.hiddenRecommendations(ctx), cb);
    }

    private List<Section> buildSections(List<Section> loadedRecommendations) {
        List<Section> out = new ArrayList<>();
        // Category ids such as "continue" and "live" double as keys in the hidden set and the
        // saved order.
        Set<String> hidden = GroupManagePanel.hiddenGroups(ctx);

        // A categorized row is either one concrete section or a group of sections.
        // Grouping by id is what lets the saved order reposition a group's sections
        // AS A BLOCK (see the order pass below).
        Map<String, List<Section>> categorized = new LinkedHashMap<>();

        // Apps always comes first; custom app rows are collected by their row id.
        out.add(new AppsSection(ctx));
        for (String rowId : CustomAppsSection.rowIds(ctx)) {
            categorized.put(rowId, singleton(new CustomAppsSection(ctx, rowId)));
        }

        if (!hidden.contains("continue")) {
            try {
                // Each built-in row is added only when it has items. An exception leaves that row
                // out instead of failing the whole build.
                if (history.recent().size() > 0)
                    categorized.put("continue", singleton(new ContinueSection(history, ctx.getString(R.string.section_continue))));
            } catch (Exception ignored) {}
        }

        if (loadedRecommendations != null) {
            // The hidden set is re-read here, so rows hidden after the load are still dropped.
            Set<String> hiddenRecommendations = GroupManagePanel.hiddenRecommendations(ctx);
            for (Section section : loadedRecommendations)
                if (!hiddenRecommendations.contains(section.id()))
                    categorized.put(section.id(), singleton(section));
        }
        if (!hidden.contains("favorites")) {
            try {
                if (favorites.getFavorites().size() > 0)
                    categorized.put("favorites", singleton(new FavoritesSection(favorites, ctx.getString(R.string.section_favorites))));
            } catch (Exception ignored) {}
        }
        if (!hidden.contains("live")) {
            try {
                if (LiveSection.filter(channels.getChannels(), "live").size() > 0)
                    categorized.put("live", singleton(new LiveSection(channels, ctx.getString(R.string.section_live))));
            } catch (Exception ignored) {}
        }
        if (!hidden.contains("vod")) {
            try {
                if (LiveSection.filter(channels.getChannels(), "vod").size() > 0)
                    categorized.put("vod", singleton(new VodSection(channels, ctx.getString(R.string.section_vod))));
            } catch (Exception ignored) {}
        }
        if (!hidden.contains("series")) {
            try {
                if (LiveSection.filter(channels.getChannels(), "series").size() > 0)
                    categorized.put("series", singleton(new SeriesSection(channels, ctx.getString(R.string.section_series))));
            } catch (Exception ignored) {}
        }
        // One expandable section per enabled media source other than IPTV.
        for (MediaSource src : sources.enabled()) {
            // "ext_" prefixes the source id so these keys do not collide with the built-in
            // category ids.
            if ("iptv".equals(src.id())) continue; // IPTV modes have their own sections
            String sectionId = "ext_" + src.id();
            if (hidden.contains(sectionId)) continue;
            categorized.put(sectionId,
                    singleton(new ExpandableSection(src.id().toUpperCase(), src)));
        }

        // Apply the saved order. Ids that never rendered never match here and are
        // inert. Groups are placed whole, so a group's sections stay together.
        for (String groupId : GroupManagePanel.groupOrder(ctx)) {
            // remove() places each group at most once, even if the saved order lists it twice.
            List<Section> sections = categorized.remove(groupId);
            if (sections != null) out.addAll(sections);
        }
        // Custom app rows not placed by the saved order go directly after Apps.
        List<Section> after = new ArrayList<>();
        for (String rowId : CustomAppsSection.rowIds(ctx)) {
            List<Section> sections = categorized.remove(rowId);
            if (sections != null) after.addAll(sections);
        }
        // Index 1 sits right after Apps, so unordered custom rows come before rows placed by the
        // saved order. For example, order [vod, continue] with unlisted custom row c1 gives Apps,
        // c1, vod, continue, then the rest.
        out.addAll(1, after);
        // Any category missing from the saved order appends in default order.
        for (List<Section> sections : categorized.values()) out.addAll(sections);

        return out;
    }

    private static <T> List<T> singleton(T item) {
        List<T> list = new ArrayList<>(1);
        list.add(item);
        return list;
    }
}
