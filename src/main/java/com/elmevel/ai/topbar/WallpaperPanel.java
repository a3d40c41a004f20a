package com.elmevel.ai.topbar;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elmevel.ai.R;

/**
 * Wallpaper page of launcher settings: app resources, USB storage, or the system default. Each
 * item is forwarded to the caller's {@link OnWallpaperAction}; with a null action it does nothing.
 */
public final class WallpaperPanel implements LauncherPanel {

    public interface OnWallpaperAction {
        void onAppResources();
        void onUsbStorage();
        void onSystemDefault();
    }

    private final OnWallpaperAction action;
    /** Kept from build so focusFirst can find the first item; null before build runs. */
    private ViewGroup root;

    public WallpaperPanel(OnWallpaperAction action) {
        this.action = action;
    }

    @Override
    public ViewGroup build(PanelHost host) {
        root = (ViewGroup) LayoutInflater.from(host.context())
                .inflate(R.layout.dialog_wallpaper_picker, null);
        // The header icon is the way back, as on the other pages.
        root.findViewById(R.id.wallpaper_picker_icon).setOnClickListener(v -> host.pop());
        root.findViewById(R.id.item_app_resources).setOnClickListener(v -> {
            if (action != null) action.onAppResources();
        });
        root.findViewById(R.id.item_usb_storage).setOnClickListener(v -> {
            if (action != null) action.onUsbStorage();
        });
        root.findViewById(R.id.item_system_default).setOnClickListener(v -> {
            if (action != null) action.onSystemDefault();
        });
        return root;
    }

    @Override
    public boolean focusFirst() {
        return root != null && root.findViewById(R.id.item_app_resources).requestFocus();
    }
}
