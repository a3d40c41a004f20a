package com.elmevel.ai.topbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevel.ai.R;
import com.squareup.picasso.Picasso;

/**
 * Picker for the wallpapers built into the app: one row per drawable, with a thumbnail and its
 * label. A click reports the drawable name and label, and the page stays open.
 */
public final class AppResourcePanel implements LauncherPanel {

    public interface OnResourceSelected {
        void onSelected(String key, String label);
    }

    /** Each entry is {drawable name, label}. */
    private final String[][] items;
    private final OnResourceSelected listener;
    private ViewGroup root;

    public AppResourcePanel(String[][] items, OnResourceSelected listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewGroup build(PanelHost host) {
        Context ctx = host.context();
        root = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.dialog_image_picker, null);
        ((TextView) root.findViewById(R.id.image_picker_title)).setText(R.string.app_resources);
        View icon = root.findViewById(R.id.image_picker_icon);
        icon.setOnClickListener(v -> host.pop());
        LinearLayout list = root.findViewById(R.id.image_list_container);

        for (String[] item : items) {
            final String key = item[0];
            final String label = item[1];
            Row row = new Row(list, icon, label, Row.THUMB_W_DP, Row.THUMB_H_DP);
            // Looked up by name, as BackgroundManager does when it applies the wallpaper. These are
            // full-screen images, so Picasso decodes them off the UI thread at thumbnail size.
            int resId = ctx.getResources().getIdentifier(key, "drawable", ctx.getPackageName());
            if (resId != 0) {
                Picasso.with(ctx).load(resId).resize(row.iconWidth(), row.iconHeight())
                        .centerCrop().into(row.icon);
            }
            row.view.setOnClickListener(v -> {
                if (listener != null) listener.onSelected(key, label);
            });
        }
        return root;
    }

    @Override
    public boolean focusFirst() {
        return Row.focusFirst(root, R.id.image_list_container);
    }

    /**
     * One list row in the style of StartupAppPanel: an icon, a white label and a trailing check
     * mark, sized from the rowSetPadding, rowMinimumHeight and rowSetMarginBottom integers (dp).
     * Shared by the picker pages of this package.
     */
    static final class Row {
        /** Thumbnail size of a full-screen (16:9) image, in dp. */
        static final int THUMB_W_DP = 64;
        static final int THUMB_H_DP = 36;
        static final String CHECK = "✓   ";

        final LinearLayout view;
        final ImageView icon;
        final TextView check;

        /**
         * Appends the row to {@code list} and links it into the D-pad up/down chain, whose top is
         * {@code header}.
         */
        Row(LinearLayout list, View header, CharSequence label, int iconWidthDp, int iconHeightDp) {
            Context ctx = list.getContext();
            Resources res = ctx.getResources();
            float density = res.getDisplayMetrics().density;
            int padding = (int) (res.getInteger(R.integer.rowSetPadding) * density);
            int height = (int) (res.getInteger(R.integer.rowMinimumHeight) * density);

            view = new LinearLayout(ctx);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(padding, 0, padding, 0);
            view.setMinimumHeight(height);
            view.setBackgroundResource(R.drawable.bg_item);
            view.setFocusable(true);
            view.setClickable(true);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            lp.setMargins(0, 0, 0, (int) (res.getInteger(R.integer.rowSetMarginBottom) * density));
            view.setLayoutParams(lp);

            icon = new ImageView(ctx);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                    (int) (iconWidthDp * density), (int) (iconHeightDp * density));
            iconLp.setMargins((int) (6 * density), 0, (int) (12 * density), 0);
            icon.setLayoutParams(iconLp);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.addView(icon);

            TextView text = new TextView(ctx);
            text.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            text.setText(label);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setMaxLines(2);
            view.addView(text);

            check = new TextView(ctx);
            check.setTextColor(Color.parseColor("#4C8DFF"));
            check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            view.addView(check);

            // The first row links up to the header icon, every other row to the row above it.
            View above = list.getChildCount() == 0 ? header : list.getChildAt(list.getChildCount() - 1);
            view.setId(View.generateViewId());
            above.setNextFocusDownId(view.getId());
            view.setNextFocusUpId(above.getId());
            list.addView(view);
        }

        int iconWidth() { return icon.getLayoutParams().width; }

        int iconHeight() { return icon.getLayoutParams().height; }

        /** Focuses the first row of the list; false before build or when the list is empty. */
        static boolean focusFirst(View root, int listId) {
            if (root == null) return false;
            ViewGroup list = root.findViewById(listId);
            return list.getChildCount() > 0 && list.getChildAt(0).requestFocus();
        }
    }
}
