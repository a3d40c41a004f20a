package com.elmevel.ai.core;

import com.elmevel.ai.ai.IntentParser;

/** Turns typed or recognised text into an intent and hands it to the {@link Router}. */
public final class SearchController {

    private final IntentParser parser;
    private final Router router;

    public SearchController(IntentParser parser, Router router) {
        this.parser = parser;
        this.router = router;
    }

    /** Blank text parses to UNKNOWN, which the router ignores. */
    public void submit(String text) {
        router.route(parser.parse(text));
    }
}
