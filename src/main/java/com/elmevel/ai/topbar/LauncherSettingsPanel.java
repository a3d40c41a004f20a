/*
 * First settings page: it inflates the launcher settings layout and routes clicks on its five
 * items to the caller's OnAction callbacks, doing no work of its own. With a null action, every
 * item does nothing.
 */
package com.elmevel.ai.topbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmevel.ai.R;

/**
 * First page of launcher settings. Each row forwards its click to the
 * {@link OnAction} supplied by the caller.
 */
public final class LauncherSettingsPanel implements LauncherPanel {

    /**
     * One callback per item; the caller decides what each item opens.
     */
    public interface OnAction {
        void onStartupApp();
        void onWallpaper();
        void onGroupManage();
        void onReset();
        void onLauncherUpdate();
    }

    private final OnAction action;
    /**
     * Kept from build so focusFirst can find the startup item; null before build runs.
     */
    private ViewGroup root;

    public LauncherSettingsPanel(OnAction action) {
        this.action = action;
    }

    @Override
    public ViewGroup build(PanelHost host) {
        root = (ViewGroup) LayoutInflater.from(host.context())
                .inflate(R.layout.dialog_launcher_settings, null);

        View startup = root.findViewById(R.id.item_startup_app);
        startup.setOnClickListener(v -> {
            if (action != null) action.onStartupApp();
        });

        View wallpaper = root.findViewById(R.id.item_wallpaper);
        wallpaper.setOnClickListener(v -> {
            if (action != null) action.onWallpaper();
        });

        View groupManage = root.findViewById(R.id.item_group_manage);
        groupManage.setOnClickListener(v -> {
            if (action != null) action.onGroupManage();
        });

        View reset = root.findViewById(R.id.item_reset);
        reset.setOnClickListener(v -> {
            if (action != null) action.onReset();
        });

        View update = root.findViewById(R.id.item_launcher_update);
        update.setOnClickListener(v -> {
            if (action != null) action.onLauncherUpdate();
        });

        return root;
    }

    @Override
    public boolean focusFirst() {
        if (root == null) return false;
        View startup = root.findViewById(R.id.item_startup_app);
        // Returns false before build, or when the startup item is missing or cannot take focus.
        return startup != null && startup.requestFocus();
    }
}
