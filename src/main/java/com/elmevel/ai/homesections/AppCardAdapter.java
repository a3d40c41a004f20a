/*
 * Shows a horizontal row of app tiles for a TV-style home screen, where each Channel id is a
 * package name and a sentinel id marks an optional "+" tile. Binding loads each package's banner
 * or icon and dims tiles with a hardware-layer multiply tint whenever the row is unfocused;
 * setRowFocused fades that tint on visible tiles. A long press opens a custom menu dialog whose
 * actions launch, move, remove, uninstall or inspect the app. Move mode rebinds one tile with a
 * D-pad key listener and saves the order to SharedPreferences on exit. Remove and restore only
 * write preferences and then run onDataChanged, so the owner must feed fresh data back through
 * setData.
 */
package com.elmevel.ai.homesections;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.R;
import com.elmevel.ai.core.FocusManager;
import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.model.Channel;

import java.util.ArrayList;
import java.util.List;

public final class AppCardAdapter extends RecyclerView.Adapter<AppCardAdapter.VH> {

    /**
     * Default preference file. getSavedOrder, getHiddenPackages and showAddAppDialog read this
     * file even when the constructor was given a different prefsName, whereas removeApp and
     * saveOrder write to prefsName.
     */
    private static final String PREFS_NAME = "app_hidden_prefs";
    /**
     * Hidden packages are stored as one comma-separated string, e.g. "a,b".
     */
    private static final String KEY_HIDDEN = "hidden_packages";
    private static final String KEY_ORDER = "app_order";
    /**
     * Sentinel id for the "+" tile: it is skipped when the order is saved, it cannot enter move
     * mode, and it is bound to the add action instead of an app.
     */
    private static final String ADD_APP_ID = "__add_app__";
    /**
     * Shared by the tile scale-up on focus and by the dim tint fade.
     */
    private static final long FOCUS_ANIM_MS = 150L;

    private final Context ctx;
    private final List<Channel> data = new ArrayList<>();
    private final FocusManager focus;
    private final Runnable onDataChanged;
    private final String prefsName;
    private final String orderKey;
    private final boolean removeByHide;
    private final Runnable onAddApp;
    /**
     * dimColor is the multiply tint for unfocused tiles; dimPaint holds it once so the static
     * dimmed state doesn't allocate a Paint per tile.
     */
    private final int dimColor;
    private final Paint dimPaint;

    /**
     * Non-null only while attached; restoreMoveFocus does nothing without it.
     */
    private RecyclerView recyclerView;
    /**
     * -1 means no tile is being moved; otherwise it is the current adapter position of the moving
     * tile and is updated on every step.
     */
    private int moveModePosition = -1;
    /**
     * Read at bind time so newly bound or recycled tiles get the row's current dim state without
     * animating.
     */
    private boolean rowFocused = false;

    /**
     * Uses the default preference file and order key, and removing a tile hides it.
     */
    public AppCardAdapter(Context ctx, FocusManager focus, Runnable onDataChanged) {
        this(ctx, focus, onDataChanged, PREFS_NAME, KEY_ORDER, true);
    }

    public AppCardAdapter(Context ctx, FocusManager focus, Runnable onDataChanged,
                          String prefsName, String orderKey, boolean removeByHide) {
        this(ctx, focus, onDataChanged, prefsName, orderKey, removeByHide, null);
    }

    /**
     * onAddApp may be null, in which case the "+" tile opens the built-in restore-hidden-apps
     * dialog.
     */
    public AppCardAdapter(Context ctx, FocusManager focus, Runnable onDataChanged,
                          String prefsName, String orderKey, boolean removeByHide,
                          Runnable onAddApp) {
        this.ctx = ctx;
        this.focus = focus;
        this.onDataChanged = onDataChanged;
        this.prefsName = prefsName;
        this.orderKey = orderKey;
        this.removeByHide = removeByHide;
        this.onAddApp = onAddApp;
        this.dimColor = ctx.getColor(R.color.dim_grey);
        this.dimPaint = new Paint();
        dimPaint.setColorFilter(new PorterDuffColorFilter(dimColor, PorterDuff.Mode.MULTIPLY));

        // These integers are dp values; showAddAppDialog multiplies them by the display density.
        rowSetPadding = ctx.getResources().getInteger(R.integer.rowSetPadding);
        rowMinimumHeight = ctx.getResources().getInteger(R.integer.rowMinimumHeight);
        rowSetMarginBottom = ctx.getResources().getInteger(R.integer.rowSetMarginBottom);
    }


    /**
     * Move mode is cancelled because the stored position may not point at the same app in the new
     * list.
     */
    public void setData(List<Channel> items) {
        data.clear();
        if (items != null) data.addAll(items);
        moveModePosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Returns early when the state is unchanged so repeated calls don't restart the fades. The
     * flag is stored even without a RecyclerView, and tiles that are off screen pick it up through
     * applyDim when they are next bound.
     */
    public void setRowFocused(boolean focused, RecyclerView rv) {
        if (focused == rowFocused) return;
        rowFocused = focused;
        if (rv == null) return;

        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder vh = rv.getChildViewHolder(rv.getChildAt(i));
            if (vh instanceof VH) {
                animateDimFilter((VH) vh, focused);
            }
        }
    }

    /**
     * Sets the final dim state at once and cancels any running fade, so that fade cannot overwrite
     * the state when it ends.
     */
    private void applyDim(VH holder, boolean focused) {
        stopDimAnimator(holder);

        setDimState(holder, !focused);
    }

    /**
     * Fades the multiply tint between dim grey and white over FOCUS_ANIM_MS. A white multiply
     * leaves colours unchanged, so the end of a fade to focus looks the same as having no layer.
     * Each frame installs a new Paint as the layer paint, and the end listener then switches to
     * the static state: no layer when focused, the shared dimPaint when not.
     */
    private void animateDimFilter(VH holder, boolean focused) {
        stopDimAnimator(holder);

        int startColor = focused ? dimColor : Color.WHITE;
        int endColor = focused ? Color.WHITE : dimColor;

        ValueAnimator animator = ValueAnimator.ofArgb(startColor, endColor);
        animator.setDuration(FOCUS_ANIM_MS);
        animator.addUpdateListener(animation -> {
            Paint p = new Paint();
            p.setColorFilter(new PorterDuffColorFilter(
                    (int) animation.getAnimatedValue(), PorterDuff.Mode.MULTIPLY));
            holder.itemView.setLayerType(View.LAYER_TYPE_HARDWARE, p);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() also triggers onAnimationEnd, so a cancelled or superseded animator
                // gets here too; only the animator still stored on the holder may write the final
                // state.
                if (holder.dimAnimator != animation) return;
                holder.dimAnimator = null;
                setDimState(holder, !focused);
            }
        });

        holder.dimAnimator = animator;
        animator.start();
    }

    /**
     * The field is cleared before cancel() so the cancelled animator's end callback sees a
     * mismatch and skips setDimState.
     */
    private void stopDimAnimator(VH holder) {
        ValueAnimator animator = holder.dimAnimator;
        holder.dimAnimator = null;
        if (animator != null) animator.cancel();
    }

    /**
     * Undimmed tiles drop the hardware layer completely instead of keeping one with a neutral
     * paint.
     */
    private void setDimState(VH holder, boolean isDimmed) {
        if (isDimmed) {
            holder.itemView.setLayerType(View.LAYER_TYPE_HARDWARE, dimPaint);
        } else {
            holder.itemView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Returns a copy, so callers can change it without affecting the adapter.
     */
    public List<Channel> getData() {
        return new ArrayList<>(data);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        recyclerView = rv;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
        recyclerView = null;
        // Resetting rowFocused means that after a later attach, the next setRowFocused(true) is
        // not skipped as a no-op.
        rowFocused = false;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is only one view type, so "+" and app tiles share holders. Each bind branch must
        // therefore reset every listener and decoration the other branch sets.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_card, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Channel app = data.get(position);

        // This branch clears the key, long-click and foreground state that a recycled app tile may
        // still carry, and it returns before the app-tile focus listener is attached.
        if (ADD_APP_ID.equals(app.id)) {
            holder.label.setText(ctx.getString(R.string.add_to_apps));
            holder.icon.setImageResource(R.drawable.ic_add);
            holder.icon.setBackground(null);
            applyDim(holder, rowFocused);
            holder.itemView.setForeground(null);
            holder.itemView.setOnKeyListener(null);
            // The owner's callback takes priority; the built-in restore dialog is only the
            // fallback.
            holder.itemView.setOnClickListener(v -> {
                if (onAddApp != null) onAddApp.run();
                else showAddAppDialog();
            });
            holder.itemView.setOnLongClickListener(null);
            if (focus != null) {
                holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                    // The "+" tile forwards focus changes to the FocusManager; the app-tile focus
                    // listener below does not.
                    focus.focusListener.onFocusChange(v, hasFocus);
                    if (hasFocus) {
                        // A focused tile grows by 14% and is raised slightly so it draws above its
                        // neighbours. The label is visible only while the tile is focused.
                        ViewCompat.animate(v).scaleX(1.14f).scaleY(1.14f).translationZ(1f).setDuration(FOCUS_ANIM_MS).start();
                    } else {
                        ViewCompat.animate(v).scaleX(1f).scaleY(1f).translationZ(0f).setDuration(FOCUS_ANIM_MS).start();
                    }
                    holder.label.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                });
            }
            return;
        }

        // The text size is set again on every bind, because the "+" branch does not set it.
        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        holder.label.setText(app.name);
        // A banner is preferred and shown without a background. Otherwise the launcher icon is
        // drawn on a placeholder background. If the package is no longer installed, the add icon
        // is shown instead.
        try {
            PackageManager pm = ctx.getPackageManager();
            Drawable banner = pm.getApplicationBanner(app.id);
            if (banner != null) {
                holder.icon.setImageDrawable(banner);
                holder.icon.setBackground(null);
            } else {
                Drawable icon = pm.getApplicationIcon(app.id);
                holder.icon.setImageDrawable(icon);
                holder.icon.setBackgroundResource(R.drawable.bg_icon_placeholder);
            }
        } catch (PackageManager.NameNotFoundException e) {
            holder.icon.setImageResource(R.drawable.ic_add);
            holder.icon.setBackground(null);
        }
        applyDim(holder, rowFocused);
        // The tile being moved gets a border on its icon layout. With its click and long-click
        // listeners removed, D-pad keys go only to MoveKeyListener.
        if (position == moveModePosition) {
            holder.appIconLayout.setForeground(ctx.getDrawable(R.drawable.bg_border_move));
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnKeyListener(new MoveKeyListener(position));
        } else {
            holder.appIconLayout.setForeground(null);
            holder.itemView.setOnKeyListener(null);
            holder.itemView.setOnClickListener(v -> launchApp(app));
            holder.itemView.setOnLongClickListener(v -> {
                // The position is read at press time rather than captured at bind time, so moves
                // made since binding are taken into account.
                showContextMenu(app, holder.getAdapterPosition(), v);
                return true;
            });
        }

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ViewCompat.animate(v).scaleX(1.14f).scaleY(1.14f).translationZ(1f).setDuration(FOCUS_ANIM_MS).start();
            } else {
                ViewCompat.animate(v).scaleX(1f).scaleY(1f).translationZ(0f).setDuration(FOCUS_ANIM_MS).start();
            }
            holder.label.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The "+" tile cannot be moved. The tile is rebound so it picks up the move border and key
     * listener, and focus is restored after layout.
     */
    private void enterMoveMode(int position) {
        if (ADD_APP_ID.equals(data.get(position).id)) return;
        moveModePosition = position;
        notifyItemChanged(position);
        restoreMoveFocus();
    }

    /**
     * The order is saved on every exit, even when the tile never moved. The old position is then
     * rebound so it gets its normal click listeners back.
     */
    private void exitMoveMode() {
        int previousPosition = moveModePosition;
        moveModePosition = -1;
        saveOrder();
        if (previousPosition >= 0) {
            notifyItemChanged(previousPosition);
        }
    }

    /**
     * Joins the ids in display order without the sentinel, e.g. [a, b, __add_app__] becomes "a,b".
     * The result is stored under orderKey in the instance's preference file.
     */
    private void saveOrder() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            String id = data.get(i).id;
            if (ADD_APP_ID.equals(id)) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(id);
        }
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().putString(orderKey, sb.toString()).apply();
    }

    /**
     * Reads the default file and key, not the prefsName and orderKey of any particular adapter
     * instance.
     */
    public static String getSavedOrder(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ORDER, "");
    }

    /**
     * Removes the item and reinserts it, which for neighbouring positions is a swap. For example,
     * with from=2 and to=3 the old item 3 moves to 2. notifyItemMoved moves the view without
     * rebinding it, so the tile keeps its border and MoveKeyListener. Positions out of range are
     * ignored.
     */
    private void swapAndRefresh(int from, int to) {
        if (from < 0 || to < 0 || from >= data.size() || to >= data.size()) return;
        Channel item = data.remove(from);
        data.add(to, item);
        moveModePosition = to;
        notifyItemMoved(from, to);
        restoreMoveFocus();
    }

    /**
     * The focus request is posted so it runs after the RecyclerView has laid out the change. The
     * state is checked again inside because the adapter may have been detached or move mode ended
     * in the meantime. If the tile is off screen, findViewByPosition returns null and focus is not
     * moved.
     */
    private void restoreMoveFocus() {
        if (recyclerView == null || moveModePosition < 0) return;
        recyclerView.post(() -> {
            if (recyclerView == null || moveModePosition < 0) return;
            View v = recyclerView.getLayoutManager().findViewByPosition(moveModePosition);
            if (v != null) v.requestFocus();
        });
    }

    /**
     * Moves read moveModePosition rather than the position given at bind time, because the same
     * view and listener stay with the tile while it moves.
     */
    private class MoveKeyListener implements View.OnKeyListener {
        private final int myPosition;

        MoveKeyListener(int position) {
            this.myPosition = position;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Key-up events are passed on unhandled.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // At position 0 the key is still consumed, so focus cannot leave the moving
                    // tile.
                    if (moveModePosition > 0) {
                        swapAndRefresh(moveModePosition, moveModePosition - 1);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The tile can move right up to the last app slot: the one before a trailing
                    // "+" tile, or the very last one when the row has none.
                    if (moveModePosition < data.size()
                            - (ADD_APP_ID.equals(data.get(data.size() - 1).id) ? 2 : 1)) {
                        // Example: five items ending with "+" give a limit of 3, so a tile at 2
                        // can move to 3, but a tile at 3 stays where it is.
                        swapAndRefresh(moveModePosition, moveModePosition + 1);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Confirming ends move mode and saves the current order.
                    exitMoveMode();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // Back also ends move mode and saves the order. Because the key is consumed,
                    // it does not reach the activity.
                    exitMoveMode();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * First tries the package's standard launch intent. If there is none, it looks for an activity
     * in the package under the leanback launcher category and starts it by explicit component. A
     * failed start shows cannot_open; when no activity can be found at all, app_not_found is
     * shown.
     */
    private void launchApp(Channel app) {
        PackageManager pm = ctx.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(app.id);

        if (intent == null) {
            Intent tvIntent = new Intent(Intent.ACTION_MAIN);
            tvIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            tvIntent.setPackage(app.id);
            ResolveInfo ri = pm.resolveActivity(tvIntent, 0);
            if (ri != null) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }

        if (intent != null) {
            // NEW_TASK lets startActivity work when ctx is not an Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(ctx, ctx.getString(R.string.cannot_open, app.name), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.app_not_found, app.name), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Apps counted as system by isSystemApp, including updated system apps, are refused with a
     * toast. Other apps get the platform uninstall confirmation through ACTION_DELETE with a
     * package: URI.
     */
    private void uninstallApp(String packageName) {
        if (isSystemApp(packageName)) {
            Toast.makeText(ctx, R.string.cannot_uninstall_system_app, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * A package that cannot be found is treated as not a system app.
     */
    private boolean isSystemApp(String packageName) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Among the activities that handle the app-details intent, com.android.tv.settings is
     * preferred; otherwise the first one resolved is used. If none resolve, the intent is started
     * without a package.
     */
    private void openAppInfo(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> resolveInfos =
                pm.queryIntentActivities(intent, 0);
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            String tvPackage = null;
            for (ResolveInfo ri : resolveInfos) {
                String pkg = ri.activityInfo.packageName;
                if ("com.android.tv.settings".equals(pkg)) {
                    tvPackage = pkg;
                    break;
                }
            }
            intent.setPackage(tvPackage != null ? tvPackage : resolveInfos.get(0).activityInfo.packageName);
        }

        ctx.startActivity(intent);
    }

    /**
     * The adapter's list is not changed here, and move mode is dropped without saving or
     * rebinding. The tile disappears only when the owner, told through onDataChanged, supplies new
     * data.
     */
    private void removeApp(int position) {
        if (position < 0 || position >= data.size()) return;
        if (moveModePosition >= 0) moveModePosition = -1;

        Channel item = data.get(position);
        String pkg = item.id;

        // Hide mode appends the package to the hidden list in prefsName, e.g. "" becomes "pkg" and
        // "a" becomes "a,pkg"; duplicates are not checked. Otherwise the package is removed from
        // the saved order.
        if (removeByHide) {
            SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String hidden = prefs.getString(KEY_HIDDEN, "");
            if (!hidden.isEmpty()) hidden += "," + pkg;
            else hidden = pkg;
            prefs.edit().putString(KEY_HIDDEN, hidden).apply();
        } else {
            saveOrderExcluding(pkg);
        }

        if (onDataChanged != null) onDataChanged.run();
    }

    /**
     * Works like saveOrder but also skips every entry equal to excludeId.
     */
    private void saveOrderExcluding(String excludeId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            String id = data.get(i).id;
            if (ADD_APP_ID.equals(id)) continue;
            if (id.equals(excludeId)) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(id);
        }
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().putString(orderKey, sb.toString()).apply();
    }

    /**
     * Reads the hidden list from the default preference file and builds [package, label] pairs;
     * packages no longer installed are listed under their package name. An empty list gets a plain
     * alert. Otherwise a full-height side panel is built with one focusable row per app.
     */
    private void showAddAppDialog() {
        PackageManager pm = ctx.getPackageManager();

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String hiddenStr = prefs.getString(KEY_HIDDEN, "");
        List<String[]> hiddenApps = new ArrayList<>();
        for (String pkg : hiddenStr.split(",")) {
            pkg = pkg.trim();
            if (pkg.isEmpty()) continue;
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                String appName = pm.getApplicationLabel(ai).toString();
                hiddenApps.add(new String[]{pkg, appName});
            } catch (PackageManager.NameNotFoundException e) {
                hiddenApps.add(new String[]{pkg, pkg});
            }
        }

        if (hiddenApps.isEmpty()) {
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.restore_hidden_app)
                    .setMessage(R.string.no_hidden_apps)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View dialogView = inflater.inflate(R.layout.dialog_restore_hidden_app, null);

        Dialog restoreDialog = new Dialog(ctx);
        restoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        restoreDialog.setContentView(dialogView);
        Window dlgWindow = restoreDialog.getWindow();
        if (dlgWindow != null) {
            dlgWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dlgWindow.setWindowAnimations(R.style.DialogSlideRight);
        }

        View pickerIcon = dialogView.findViewById(R.id.restore_picker_icon);
        pickerIcon.setOnClickListener(v -> restoreDialog.dismiss());

        LinearLayout listContainer = dialogView.findViewById(R.id.restore_list_container);
        float d = ctx.getResources().getDisplayMetrics().density;

        for (int i = 0; i < hiddenApps.size(); i++) {
            String pkg = hiddenApps.get(i)[0];
            String appName = hiddenApps.get(i)[1];
            final int idx = i;

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // dp values are converted to pixels with the density, e.g. a value of 16 at density
            // 2.0 gives 32 px.
            row.setPadding((int) (rowSetPadding * d), 0, (int) (rowSetPadding * d), 0);
            row.setMinimumHeight((int) (rowMinimumHeight * d));
            row.setBackgroundResource(R.drawable.bg_item);
            row.setFocusable(true);
            row.setClickable(true);

            LinearLayout.LayoutParams rowLp =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) (rowMinimumHeight * d));
            rowLp.setMargins(0, 0, 0, (int) (rowSetMarginBottom * d));
            row.setLayoutParams(rowLp);

            ImageView iconView = new ImageView(ctx);
            LinearLayout.LayoutParams iconLp =
                    new LinearLayout.LayoutParams(
                            (int) (26 * d), (int) (26 * d));
            iconLp.setMargins(0, 0, (int) (12 * d), 0);
            iconView.setLayoutParams(iconLp);
            try {
                Drawable icon = pm.getApplicationIcon(pkg);
                iconView.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                iconView.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            row.addView(iconView);

            TextView tv = new TextView(ctx);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            tv.setText(appName);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setMaxLines(2);
            // Only the row is focusable, so D-pad focus and clicks land on the whole row rather
            // than its text.
            tv.setFocusable(false);
            row.addView(tv);

            // Generated ids chain focus vertically: the picker icon leads down to the first row,
            // and each row links up to the one before it and down to the next.
            int entryId = View.generateViewId();
            row.setId(entryId);
            if (idx == 0) {
                pickerIcon.setNextFocusDownId(entryId);
                row.setNextFocusUpId(pickerIcon.getId());
            } else {
                View prevView = listContainer.getChildAt(idx - 1);
                prevView.setNextFocusDownId(entryId);
                row.setNextFocusUpId(prevView.getId());
            }

            // Rebuilds the list from the hiddenStr snapshot taken when the dialog opened, dropping
            // every copy of this package and any empty entries. For example, restoring b from
            // "a,b,c" gives "a,c".
            row.setOnClickListener(v -> {
                StringBuilder newHidden = new StringBuilder();
                for (String existing : hiddenStr.split(",")) {
                    existing = existing.trim();
                    if (existing.equals(hiddenApps.get(idx)[0])) continue;
                    if (existing.isEmpty()) continue;
                    if (newHidden.length() > 0) newHidden.append(",");
                    newHidden.append(existing);
                }
                prefs.edit().putString(KEY_HIDDEN, newHidden.toString()).apply();
                // The owner reloads the row, which brings the restored app back.
                if (onDataChanged != null) onDataChanged.run();
                restoreDialog.dismiss();
            });

            listContainer.addView(row);
        }

        listContainer.requestFocus();

        restoreDialog.show();
        // Sized and positioned after show(): the width is the MainActivity.dialog_w fraction of
        // the screen width, the height is full screen, and the panel is pinned to the top-end
        // corner.
        if (dlgWindow != null) {
            int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
            dlgWindow.setLayout(
                    (int) (screenW * MainActivity.dialog_w),
                    WindowManager.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams lp = dlgWindow.getAttributes();
            lp.gravity = Gravity.TOP | Gravity.END;
            lp.x = 0;
            lp.y = 0;
            dlgWindow.setAttributes(lp);
        }
    }

    private void showContextMenu(Channel app, int position, View anchor) {
        // Three parallel lists keep icon, label and action code aligned by index. The action codes
        // keep their original numbers after a removal, so the switch below still maps each entry
        // correctly.
        boolean isSystem = isSystemApp(app.id);

        ArrayList<Integer> icons = new ArrayList<>(java.util.Arrays.asList(
                R.drawable.icon_menu_open,
                R.drawable.ic_menu_move,
                R.drawable.icon_group_hide,
                R.drawable.icon_menu_uninstall,
                R.drawable.icon_app_info
        ));
        ArrayList<String> items = new ArrayList<>(java.util.Arrays.asList(
                ctx.getString(R.string.menu_open),
                ctx.getString(R.string.menu_move),
                ctx.getString(R.string.menu_remove),
                ctx.getString(R.string.menu_uninstall),
                ctx.getString(R.string.menu_info)
        ));
        ArrayList<Integer> actions = new ArrayList<>(java.util.Arrays.asList(0, 1, 2, 3, 4));

        if (isSystem) {
            // remove(3) with an int literal removes by index, not by value, dropping Uninstall for
            // system apps. App info stays code 4 even though it is now at index 3.
            icons.remove(3);
            items.remove(3);
            actions.remove(3);
        }

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View dialogView = inflater.inflate(R.layout.dialog_context_menu, null);

        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView titleView = dialogView.findViewById(R.id.context_menu_title);
        titleView.setText(app.name);

        LinearLayout container = dialogView.findViewById(R.id.context_menu_container);
        float d = ctx.getResources().getDisplayMetrics().density;

        for (int i = 0; i < items.size(); i++) {
            final int action = actions.get(i);

            LinearLayout itemLayout = new LinearLayout(ctx);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            int hPad = (int)(5 * d);
            itemLayout.setPadding(hPad, 0, hPad, 0);
            itemLayout.setMinimumHeight((int)(32 * d));
            itemLayout.setBackgroundResource(R.drawable.bg_item_action);
            itemLayout.setFocusable(true);
            itemLayout.setClickable(true);

            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int)(32 * d));
            itemLp.setMargins(0, 0, 0, hPad);
            itemLayout.setLayoutParams(itemLp);

            ImageView iconView = new ImageView(ctx);
            LinearLayout.LayoutParams iconLp =
                    new LinearLayout.LayoutParams((int)(22 * d), (int)(22 * d));
            iconLp.setMargins((int)(8 * d), 0, (int)(12 * d), 0);
            iconView.setLayoutParams(iconLp);
            iconView.setImageResource(icons.get(i));
            itemLayout.addView(iconView);

            TextView tv = new TextView(ctx);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            tv.setText(items.get(i));
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setFocusable(false);
            itemLayout.addView(tv);

            int entryId = View.generateViewId();
            itemLayout.setId(entryId);
            // The first entry gets no upward link; each later entry is chained to the one before
            // it.
            if (i != 0) {
                View prevView = container.getChildAt(i - 1);
                prevView.setNextFocusDownId(entryId);
                itemLayout.setNextFocusUpId(prevView.getId());
            }

            // position was captured when the menu opened. The dialog closes after any action.
            itemLayout.setOnClickListener(v -> {
                switch (action) {
                    case 0:
                        launchApp(app);
                        break;
                    case 1:
                        enterMoveMode(position);
                        break;
                    case 2:
                        removeApp(position);
                        break;
                    case 3:
                        uninstallApp(app.id);
                        break;
                    case 4:
                        openAppInfo(app.id);
                        break;
                }
                dialog.dismiss();
            });

            container.addView(itemLayout);
        }

        container.requestFocus();

        dialog.show();

        if (window != null) {

            // The menu is 14% of the screen width, e.g. 268 px on a 1920 px screen.
            int dialogWidth = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.14);
            window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

            int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
            int screenH = ctx.getResources().getDisplayMetrics().heightPixels;
            int maxHeight = (int) (screenH * 0.6);
            int anchorGap = (int) (8 * d);
            int margin = (int) (18 * d);

            int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            int anchorLeft = loc[0];
            int anchorTop = loc[1];
            int anchorRight = anchorLeft + anchor.getWidth();

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.TOP | Gravity.START;

            // Place the menu right of the anchor if it fits, otherwise to its left
            if (screenW - anchorRight >= dialogWidth + anchorGap) {
                // Example: with the anchor's right edge at 1800 on a 1920 px screen, a width of
                // 268 and a gap of 16, only 120 px are free, which is less than 284, so the menu
                // goes to the left. The left position is clamped to at least margin.
                lp.x = anchorRight + anchorGap;
            } else {
                lp.x = Math.max(margin, anchorLeft - dialogWidth - anchorGap);
            }
            lp.y = anchorTop;
            window.setAttributes(lp);

            // Posted so that real heights exist after layout. The scroll area is capped at 60% of
            // the screen height, and the menu is moved up if it would pass the bottom margin. For
            // example, with screenH 1080, margin 36, height 400 and y 900: 1300 exceeds 1044, so y
            // becomes max(36, 644) = 644.
            window.getDecorView().post(() -> {
                View scroll = window.getDecorView()
                        .findViewById(R.id.context_menu_scroll);
                if (scroll instanceof ScrollView) {
                    ViewGroup.LayoutParams scrollLp = scroll.getLayoutParams();
                    if (scroll.getHeight() > maxHeight) {
                        scrollLp.height = maxHeight;
                        scroll.setLayoutParams(scrollLp);
                    }
                }
                int dialogHeight = window.getDecorView().getHeight();
                if (dialogHeight > 0
                        && lp.y + dialogHeight > screenH - margin) {
                    lp.y = Math.max(margin, screenH - dialogHeight - margin);
                    window.setAttributes(lp);
                }
            });
        }
    }

    /**
     * Reads the default file, not any adapter's prefsName.
     */
    public static String getHiddenPackages(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_HIDDEN, "");
    }

    /**
     * dimAnimator holds the fade in progress so a newer fade or a rebind can cancel it.
     * appIconLayout carries the move-mode border.
     */
    static final class VH extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        ValueAnimator dimAnimator;
        LinearLayout appIconLayout;

        VH(View v) {
            super(v);
            icon = v.findViewById(R.id.app_icon);
            label = v.findViewById(R.id.app_label);
            appIconLayout = v.findViewById(R.id.app_icon_layout);
        }
    }

    /**
     * Filled in the constructor from integer resources in dp units, and used only to size the
     * restore dialog's rows.
     */
    int rowSetPadding = 0;
    int rowMinimumHeight = 0;
    int rowSetMarginBottom = 0;
}
