package com.elmevel.ai.core;

import com.elmevel.ai.model.Channel;

import java.util.List;

/** What {@link Router} may ask of the screen. */
public interface UiGateway {

    /** Launches the app whose label matches. */
    void openApp(String label);

    void openSettings();

    void goSystemHome();

    void showSearchResults(String query, List<Channel> results);

    void toast(String message);
}
