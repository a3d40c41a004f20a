/*
 * Builds a single-choice list of apps for a PanelHost, one row per appItems entry, where each
 * entry holds a package name and a label and an empty package means "none". build inflates the
 * picker layout, creates every row in code with icon, label and checkmark, and links the rows in a
 * vertical focus chain below the header icon. A row click moves the checkmark, tracked through
 * selectedCheck, and reports the choice to the listener, and focusFirst focuses the first row once
 * build has run.
 */
package com.elmevel.ai.topbar;

import android.content.Context;
import android.content.pm.PackageManager;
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

/**
 * Embedded picker for the startup app, with a "none" entry for an empty package.
 */
public final class StartupAppPanel implements LauncherPanel {

    public interface OnAppSelected {
        void onSelected(String pkg, String label);
    }

    /**
     * Each inner array is read as {package, label}; an empty package stands for the "none" entry.
     */
    private final String[][]     appItems;
    private final String         currentPkg;
    private final OnAppSelected  listener;

    private ViewGroup  root;
    /**
     * Checkmark of the currently selected row, or null if no row matches currentPkg; noneCheck is
     * the checkmark of the empty-package row, if there is one.
     */
    private TextView   selectedCheck;
    private TextView   noneCheck;

    /**
     * Row dimensions in dp, read from integer resources in build and multiplied by density there.
     */
    int rowSetPadding      = 0;
    int rowMinimumHeight   = 0;
    int rowSetMarginBottom = 0;


    public StartupAppPanel(String[][] appItems, String currentPkg, OnAppSelected listener) {
        this.appItems   = appItems;
        this.currentPkg = currentPkg;
        this.listener   = listener;
    }

    @Override
    public ViewGroup build(PanelHost host) {
        Context ctx = host.context();
        root = (ViewGroup) LayoutInflater.from(ctx)
            .inflate(R.layout.dialog_startup_app_picker, null);
        root.findViewById(R.id.startup_picker_icon).setOnClickListener(v -> host.pop());
        LinearLayout list = root.findViewById(R.id.app_list_container);

        float density = ctx.getResources().getDisplayMetrics().density;
        rowSetPadding      = ctx.getResources().getInteger(R.integer.rowSetPadding);
        rowMinimumHeight   = ctx.getResources().getInteger(R.integer.rowMinimumHeight);
        rowSetMarginBottom = ctx.getResources().getInteger(R.integer.rowSetMarginBottom);

        PackageManager pm = ctx.getPackageManager();

        for (int idx = 0; idx < appItems.length; idx++) {
            final String   pkg   = appItems[idx][0];
            final String   label = appItems[idx][1];
            final TextView check;
            // The empty-package row is selected when currentPkg is empty, any other row only when
            // its package equals currentPkg; currentPkg is dereferenced when an empty-package row
            // exists, so it must then be non-null.
            final boolean  isSelected = pkg.isEmpty()
                    ? currentPkg.isEmpty()
                    : pkg.equals(currentPkg);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Padding and height are dp values scaled to pixels, so a rowMinimumHeight of 48 at
            // density 1.5 gives 72 px.
            row.setPadding((int)(rowSetPadding * density), 0, (int)(rowSetPadding * density), 0);
            row.setMinimumHeight((int)(rowMinimumHeight * density));
            row.setBackgroundResource(R.drawable.bg_item);
            row.setFocusable(true);
            row.setClickable(true);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int)(rowMinimumHeight * density));
            rowLp.setMargins(0, 0, 0, (int)(rowSetMarginBottom * density));
            row.setLayoutParams(rowLp);

            // App icon
            ImageView iv = new ImageView(ctx);
            int iconSz = (int)(26 * density);
            LinearLayout.LayoutParams ivLp =
                new LinearLayout.LayoutParams(iconSz, iconSz);
            ivLp.setMargins((int)(6 * density), 0, (int)(12 * density), 0);
            iv.setLayoutParams(ivLp);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (pkg.isEmpty()) {
                iv.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            } else {
                // Falls back to the generic app icon when the package is not installed.
                try {
                    iv.setImageDrawable(pm.getApplicationIcon(pkg));
                } catch (PackageManager.NameNotFoundException e) {
                    iv.setImageResource(android.R.drawable.sym_def_app_icon);
                }
            }
            row.addView(iv);

            // App name
            TextView tv = new TextView(ctx);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tv.setText(label);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setMaxLines(2);
            // Only the row takes focus, not its children.
            tv.setFocusable(false);
            row.addView(tv);

            // Checkmark
            check = new TextView(ctx);
            check.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            // Every row gets a checkmark view, blank unless selected, so moving the selection only
            // swaps text.
            check.setText(isSelected ? AppResourcePanel.Row.CHECK : "");
            check.setTextColor(Color.parseColor("#4C8DFF"));
            check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            check.setFocusable(false);
            row.addView(check);

            // If several rows match currentPkg, each starts with a visible checkmark but
            // selectedCheck ends on the last of them.
            if (pkg.isEmpty()) noneCheck = check;
            if (isSelected)    selectedCheck = check;

            // The first row links up to the header icon and the header links down to it, while
            // later rows link to the previous child; each row gets a generated id so these focus
            // ids resolve.
            if(idx == 0){
                row.setId(View.generateViewId());

                root.findViewById(R.id.startup_picker_icon).setNextFocusDownId(row.getId());
                row.setNextFocusUpId(root.findViewById(R.id.startup_picker_icon).getId());
            } else {
                View prev = list.getChildAt(idx - 1);

                row.setId(View.generateViewId());

                prev.setNextFocusDownId(row.getId());
                row.setNextFocusUpId(prev.getId());
            }

            // Clicking the selected "none" row does nothing; clicking any other selected row falls
            // back to "none" and reports empty strings; clicking an unselected row moves the check
            // to it and reports its package and label. With rows none, A, B and A selected,
            // clicking A checks none and calls onSelected("", ""); without a "none" row, that
            // leaves no row checked.
            row.setOnClickListener(v -> {
                boolean rowIsNone         = pkg.isEmpty();
                boolean rowSelected       = selectedCheck == check;

                if (rowSelected && rowIsNone) return;
                if (rowSelected) {
                    if (selectedCheck != null) selectedCheck.setText("");
                    if (noneCheck     != null) noneCheck.setText(AppResourcePanel.Row.CHECK);
                    selectedCheck = noneCheck;
                    if (listener != null) listener.onSelected("", "");
                } else {
                    if (selectedCheck != null) selectedCheck.setText("");
                    check.setText(AppResourcePanel.Row.CHECK);
                    selectedCheck = check;
                    if (listener != null) listener.onSelected(pkg, label);
                }
            });

            list.addView(row);
        }

        return root;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    @Override
    public boolean focusFirst() {
        // Returns false before build or when the list is empty; otherwise focuses the first row,
        // which build made focusable.
        if (root == null) return false;
        LinearLayout list = root.findViewById(R.id.app_list_container);
        if (list != null && list.getChildCount() > 0) {
            View first = list.getChildAt(0);
            if (first.isFocusable()) return first.requestFocus();
        }
        return false;
    }
}
