package com.elmevel.ai.topbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevel.ai.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Picker for wallpaper images found on USB storage: one row per file, with a thumbnail and the
 * file's folder and name. A click reports the file's path and name, and the page stays open.
 */
public final class UsbImagePanel implements LauncherPanel {

    public interface OnImageSelected {
        void onSelected(String path, String name);
    }

    private final List<File> images;
    private final OnImageSelected listener;
    private Context ctx;
    private ViewGroup root;

    public UsbImagePanel(List<File> images, OnImageSelected listener) {
        this.images = images;
        this.listener = listener;
    }

    @Override
    public ViewGroup build(PanelHost host) {
        ctx = host.context();
        root = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.dialog_image_picker, null);
        ((TextView) root.findViewById(R.id.image_picker_title)).setText(R.string.usb_storage);
        View icon = root.findViewById(R.id.image_picker_icon);
        icon.setOnClickListener(v -> host.pop());
        LinearLayout list = root.findViewById(R.id.image_list_container);

        for (File file : images) {
            AppResourcePanel.Row row = new AppResourcePanel.Row(list, icon,
                    file.getParentFile().getName() + File.separator + file.getName(),
                    AppResourcePanel.Row.THUMB_W_DP, AppResourcePanel.Row.THUMB_H_DP);
            // Decoded off the UI thread at thumbnail size; tagged so onLeave can cancel the rest.
            Picasso.with(ctx).load(file).resize(row.iconWidth(), row.iconHeight())
                    .centerCrop().tag(this).into(row.icon);
            row.view.setOnClickListener(v -> {
                if (listener != null) listener.onSelected(file.getAbsolutePath(), file.getName());
            });
        }
        return root;
    }

    @Override
    public boolean focusFirst() {
        return AppResourcePanel.Row.focusFirst(root, R.id.image_list_container);
    }

    @Override
    public void onLeave() {
        if (ctx != null) Picasso.with(ctx).cancelTag(this);
    }
}
