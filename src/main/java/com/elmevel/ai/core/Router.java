/*
 * Dispatches a parsed LauncherIntent by its type. Settings and app launches go to the UiGateway,
 * and searches go through the SearchEngine to the results screen. Play requests resolve their
 * query to the best-matching Channel and start it through the PlaybackGateway. Play failures
 * surface as toasts, not exceptions, and SMB playback is gated on the capability flag.
 */
package com.elmevel.ai.core;

import com.elmevel.ai.ai.SearchEngine;
import com.elmevel.ai.capability.Capability;
import com.elmevel.ai.capability.CapabilityManager;
import com.elmevel.ai.model.Channel;
import com.elmevel.ai.model.LauncherIntent;

import java.util.Collections;

/**
 * Carries out parsed intents and selected cards through the player and the UI.
 */
public final class Router {

    private final SearchEngine engine;
    private final PlaybackGateway player;
    private final UiGateway ui;
    private final CapabilityManager caps;

    public Router(SearchEngine engine, PlaybackGateway player, UiGateway ui, CapabilityManager caps) {
        this.engine = engine;
        this.player = player;
        this.ui = ui;
        this.caps = caps;
    }

    /** Uses the parameter keys that IntentParser writes for each type. */
    public void route(LauncherIntent in) {
        switch (in.type) {
            case OPEN_SETTINGS:
                ui.openSettings();
                break;
            case OPEN_APP:
                ui.openApp(in.param("appName"));
                break;
            case SEARCH: {
                String q = in.param("queryString");
                // Results are shown even when the list is empty, so the user still sees the query
                // that found nothing.
                ui.showSearchResults(q, engine.search(q));
                break;
            }
            case PLAY_CHANNEL:
                // Channel, VOD and series requests differ only in their parameter key; all three
                // go through the same best-match lookup.
                playBestMatch(in.param("channelQuery"));
                break;
            case PLAY_VOD:
                playBestMatch(in.param("vodQuery"));
                break;
            case PLAY_SERIES:
                playBestMatch(in.param("seriesQuery"));
                break;
            case PLAY_SMB: {
                String uri = in.param("smbUri");
                // The capability is checked first so that a disabled SMB feature gets its own
                // message instead of the generic failure; the URI is passed as both arguments of
                // playMedia.
                if (!caps.can(Capability.SMB)) ui.toast("Network storage is not available");
                else if (!player.playMedia(uri, uri)) ui.toast("Cannot play " + uri);
                break;
            }
            default:
                // Only a non-empty query gets a toast, so an empty submission produces no message.
                if (!in.query.isEmpty()) ui.toast("Not understood: " + in.query);
                break;
        }
    }

    private void playBestMatch(String q) {
        Channel c = engine.bestMatch(q);
        // When nothing matches, an empty results list for the query is shown instead of a toast.
        if (c != null) routeCard(c);
        else ui.showSearchResults(q, Collections.<Channel>emptyList());
    }

    /**
     * Plays a card's stream URL, or else an id that is itself a URI; anything else, or a refused
     * start, ends in a toast.
     */
    public void routeCard(Channel c) {
        boolean ok = c.streamUrl != null && !c.streamUrl.isEmpty()
                ? player.playChannel(c)
                : c.id != null && c.id.contains("://") && player.playMedia(c.name, c.id);
        if (!ok) ui.toast("Cannot play " + c.name);
    }
}
