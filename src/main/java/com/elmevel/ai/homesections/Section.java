package com.elmevel.ai.homesections;

import com.elmevel.ai.model.Channel;

import java.util.List;

/**
 * A content row (section). New row types implement this and register
 * in {@link SectionProvider}.
 */
public interface Section {
    /** Row heading shown above the cards. */
    String title();
    /**
     * Stable key of the row. It must be unique, because rows are keyed by it when sections are
     * built, and a duplicate replaces the earlier row.
     */
    String id();
    List<Channel> items();
}
