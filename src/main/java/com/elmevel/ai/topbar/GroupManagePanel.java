/*
 * Keeps track of which home groups are hidden and what order they appear in, stored in the
 * launcher_config preferences, and draws a settings page that edits both. Static helpers read and
 * write three keys: a comma-joined hidden-group string, a string set of hidden recommendation
 * channels, and a comma-joined group order. Other callers can use these helpers without creating a
 * panel. build inflates the page and shows the switch list, and the header icon flips sortMode and
 * redraws either the switch list or the arrow list. Every switch toggle or arrow move writes
 * straight to preferences and then runs onChanged, while recommendation channels arrive
 * asynchronously and the left and sortMode flags, and for the switch list whether its load is the
 * latest, decide whether a late delivery is still drawn.
 */
package com.elmevel.ai.topbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elmevel.ai.R;
import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.homesections.CustomAppsSection;
import com.elmevel.ai.homesections.RecommendationSource;
import com.elmevel.ai.homesections.Section;
import com.elmevel.ai.mediasources.MediaSource;
import com.elmevel.ai.mediasources.SourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings page listing the top-level content groups with visibility switches.
 * "apps" cannot be hidden. Enabled extension sources (except IPTV) get their own
 * switch, and each loaded recommendation channel gets a switch stored in the
 * {@code hidden_recommendation_channels} set.
 *
 * The header icon toggles a sort mode that replaces the switch list with one row per
 * movable group (custom apps, visible default groups, recommendation channels and
 * visible extension sources), each with up/down arrows. Moving a group swaps it with
 * its neighbour and persists the order immediately.
 */
public final class GroupManagePanel implements LauncherPanel {

    /**
     * All hidden-group, hidden-channel and order data lives in this one preferences file, which is
     * always opened through the application context.
     */
    private static final String PREFS_NAME = "launcher_config";
    private static final String KEY_HIDDEN_GROUPS = "hidden_groups";
    private static final String KEY_HIDDEN_RECS = "hidden_recommendation_channels";
    private static final String KEY_ORDER = "group_order";

    /**
     * Order used when nothing is stored. "apps" is absent, and the ext_ ids have the same "ext_" +
     * source id form that the extension rows use below.
     */
    private static final String[] DEFAULT_ORDER = {
            "continue", "favorites", "live", "vod", "series",
            "ext_smb", "ext_usb", "ext_dlna", "ext_webdav"
    };

    /**
     * May be null, in which case both render paths skip extension sources entirely.
     */
    private final SourceManager sourceManager;
    /**
     * Run after every persisted change (a switch toggle or an arrow move); may be null.
     */
    private final Runnable onChanged;
    private Context ctx;
    private LinearLayout list;
    private View icon;
    /**
     * True while the arrow list is shown. Only the header icon flips it, and async callbacks read
     * it to drop a delivery meant for the other mode.
     */
    private boolean sortMode = false;
    /**
     * Set by onLeave and never cleared in this class, so every later recommendation delivery for
     * this instance is ignored.
     */
    private boolean left = false;
    /** Counts switch-list loads, so that only the latest one appends its channel rows. */
    private int normalLoads = 0;
    // Recommendation channels for the sort-mode unit list, loaded asynchronously on entry.
    private final List<Section> sortRecs = new ArrayList<>();

    /**
     * Row padding, height and bottom margin in dp, read from integer resources in build and
     * multiplied by density wherever they are applied; they stay zero until build runs.
     */
    int rowSetPadding = 0;
    int rowMinimumHeight = 0;
    int rowSetMarginBottom = 0;
    private float density;

    /** Returns the current hidden-group id set. */
    public static Set<String> hiddenGroups(Context context) {
        String raw = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_HIDDEN_GROUPS, "");
        // An empty string means nothing is hidden. Ids are split on commas without trimming, so an
        // id must not contain a comma.
        if (raw.isEmpty()) return new HashSet<>();
        return new HashSet<>(Arrays.asList(raw.split(",")));
    }

    /** Persists the hidden-group set (comma separated). */
    public static void saveHiddenGroups(Context context, Set<String> hidden) {
        // Joined with commas and no trailing separator. An empty set stores "", which hiddenGroups
        // reads back as an empty set.
        StringBuilder sb = new StringBuilder();
        for (String id : hidden) {
            if (sb.length() > 0) sb.append(",");
            sb.append(id);
        }
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_HIDDEN_GROUPS, sb.toString())
                .apply();
    }

    /** Returns ids of recommendation channels the user has hidden individually. */
    public static Set<String> hiddenRecommendations(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copied into a new HashSet so callers can add and remove ids without changing the set
        // instance held by SharedPreferences.
        return new HashSet<>(prefs.getStringSet(KEY_HIDDEN_RECS, new HashSet<>()));
    }

    /** Persists the hidden recommendation-channel id set. */
    public static void saveHiddenRecommendations(Context context, Set<String> hidden) {
        // Stores the given set as is. Callers pass the modified copy they got from
        // hiddenRecommendations.
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(KEY_HIDDEN_RECS, hidden)
                .apply();
    }

    /**
     * Returns the persisted top-level group order (group ids in display order). When
     * nothing is stored, the default order is returned without being saved.
     */
    public static List<String> groupOrder(Context context) {
        String raw = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ORDER, "");
        // A fresh mutable list on every call, so callers may add, swap or remove entries before
        // saving.
        if (raw.isEmpty()) return new ArrayList<>(Arrays.asList(DEFAULT_ORDER));
        List<String> order = new ArrayList<>();
        // Parts are trimmed and blank ones dropped, so "live, ,vod" yields [live, vod].
        for (String part : raw.split(",")) {
            if (part != null && !part.trim().isEmpty()) order.add(part.trim());
        }
        return order;
    }

    /** Persists the top-level group order (comma separated). */
    public static void saveGroupOrder(Context context, List<String> order) {
        // Saving an empty list stores "", which groupOrder then reports as the default order
        // again.
        StringBuilder sb = new StringBuilder();
        for (String id : order) {
            if (sb.length() > 0) sb.append(",");
            sb.append(id);
        }
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ORDER, sb.toString())
                .apply();
    }

    /** True when {@code id} starts with "recommendations". */
    public static boolean isRecommendationId(String id) {
        // "recommendations" itself and any id starting with it count as channels; null never does.
        return id != null && id.startsWith("recommendations");
    }

    /**
     * Groups shown as switches in the normal list when MainActivity.isUseDefaultGroup is set.
     * "apps" comes first and its row is locked on.
     */
    private static final String[] GROUPS = {
            "apps",
            "continue",
            "favorites",
            "live",
            "vod",
            "series"
    };

    /** Hides a group or recommendation channel; "apps" can never be hidden. */
    public static void hideGroup(Context context, String id) {
        // null and "apps" are ignored. Recommendation ids go into the separate string set, and
        // every other id goes into the comma-joined group set.
        if (id == null || "apps".equals(id)) return;
        if (isRecommendationId(id)) {
            Set<String> set = hiddenRecommendations(context);
            // Saves only when the id was newly added, so hiding an id that is already hidden
            // writes nothing.
            if (set.add(id)) saveHiddenRecommendations(context, set);
            return;
        }
        Set<String> set = hiddenGroups(context);
        if (set.add(id)) saveHiddenGroups(context, set);
    }

    /**
     * Swaps two entries of the stored group order and persists the result. When
     * {@code seedIds} is supplied, those of its ids missing from the stored order
     * (except "apps") are appended first, so both ids can be found.
     */
    public static void swapGroupOrder(Context context, String idA, String idB,
                                      List<String> seedIds) {
        // Nothing is saved for a null id or for swapping an id with itself.
        if (idA == null || idB == null || idA.equals(idB)) return;
        List<String> order = groupOrder(context);
        // Seeding lets ids that so far exist only on screen, such as custom apps, enter the stored
        // order. Example: stored [live, vod] with seed [app1, live, vod] becomes [live, vod, app1]
        // before the swap.
        if (seedIds != null) {
            for (String id : seedIds) {
                if (id == null || "apps".equals(id)) continue;
                if (!order.contains(id)) order.add(id);
            }
        }
        int a = order.indexOf(idA);
        int b = order.indexOf(idB);
        // If either id is still absent, nothing is saved, and that includes any seeded additions.
        if (a < 0 || b < 0) return;
        // Example: [live, vod, app1] swapping vod and app1 becomes [live, app1, vod].
        Collections.swap(order, a, b);
        saveGroupOrder(context, order);
    }

    /**
     * Inserts {@code id} at the head of the group order unless it is already present,
     * then persists the order.
     */
    public static void insertGroupOrder(Context context, String id) {
        if (id == null) return;
        List<String> order = groupOrder(context);
        // An id already present keeps its place. The order is saved either way, so a first call
        // with nothing stored writes the default order with id at its head.
        if (!order.contains(id)) {
            order.add(0, id);
        }
        saveGroupOrder(context, order);
    }

    /** Removes {@code id} from the stored group order (no-op when absent). */
    public static void removeGroupOrder(Context context, String id) {
        if (id == null) return;
        List<String> order = groupOrder(context);
        // Writes only when something was actually removed. With nothing stored, removing a default
        // id saves the default order minus that id.
        if (order.remove(id)) saveGroupOrder(context, order);
    }

    public GroupManagePanel(SourceManager sourceManager, Runnable onChanged) {
        this.sourceManager = sourceManager;
        this.onChanged = onChanged;
    }

    @Override
    public ViewGroup build(PanelHost host) {
        // Context and density are cached here for the row builders, so build must run before any
        // render method.
        ctx = host.context();
        density = ctx.getResources().getDisplayMetrics().density;
        // These integers are dp values; rows convert them to pixels by multiplying with density.
        rowSetPadding = ctx.getResources().getInteger(R.integer.rowSetPadding);
        rowMinimumHeight = ctx.getResources().getInteger(R.integer.rowMinimumHeight);
        rowSetMarginBottom = ctx.getResources().getInteger(R.integer.rowSetMarginBottom);

        ViewGroup view = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.dialog_group_manage, null);
        icon = view.findViewById(R.id.group_manage_icon);
        icon.setVisibility(View.VISIBLE);
        list = view.findViewById(R.id.group_list_container);

        // Each tap flips the mode and rebuilds the list from scratch, and every entry into sort
        // mode starts a new recommendation load.
        icon.setOnClickListener(v -> {
            sortMode = !sortMode;
            list.removeAllViews();
            if (sortMode) {
                renderSortList();
            } else {
                renderNormalList();
            }
        });

        // The page always opens in the switch list.
        renderNormalList();
        return view;
    }

    /** Initial D-pad focus: the first row of the list, if it is focusable. */
    @Override
    public boolean focusFirst() {
        // In sort mode the rows are not focusable, so this returns false and the focus given to
        // the header icon stays there.
        if (list != null && list.getChildCount() > 0) {
            View row = list.getChildAt(0);
            if (row.isFocusable()) return row.requestFocus();
        }
        return false;
    }

    @Override
    public void onLeave() {
        // Only raises the flag. Views and the sortRecs content are kept, but async recommendation
        // callbacks check this flag and draw nothing once it is set.
        left = true;
    }

    /** The switch-row list: content groups, extension sources, then the individual
     *  recommendation channels once they are loaded. */
    private void renderNormalList() {
        // Both hidden sets are read once to set the initial switch states. Each toggle handler
        // re-reads from preferences, so changes made by other rows since the render are kept.
        Set<String> hidden = hiddenGroups(ctx);
        Set<String> hiddenRecs = hiddenRecommendations(ctx);
        // Predefined content groups — gated by the "Use Default Group" toggle.
        int index = 0;
        // When the flag is off, only extension sources and recommendation channels get rows.
        if (MainActivity.isUseDefaultGroup) {
            for (String groupId : GROUPS) {
                String title = groupTitle(groupId);
                // The apps row is always shown checked with a disabled switch, whatever the stored
                // set holds.
                boolean locked = "apps".equals(groupId);
                boolean checked = locked || !hidden.contains(groupId);
                LinearLayout row = buildRow(title, checked, locked, isChecked -> {
                    Set<String> set = hiddenGroups(ctx);
                    if (isChecked) set.remove(groupId);
                    else set.add(groupId);
                    saveHiddenGroups(ctx, set);
                    if (onChanged != null) onChanged.run();
                });
                // chainRow must run before addView, because it links the new row to the one
                // already at index - 1.
                chainRow(index, row);
                list.addView(row);
                index++;
            }
        }
        // Extension source categories — independent of the "Use Default Group" toggle.
        if (sourceManager != null) {
            for (MediaSource src : sourceManager.enabled()) {
                // IPTV never gets a row. Every other source uses "ext_" + id as its group id and
                // the uppercased id as its title.
                if ("iptv".equals(src.id())) continue;
                final String groupId = "ext_" + src.id();
                LinearLayout row = buildRow(src.id().toUpperCase(), !hidden.contains(groupId),
                        false, isChecked -> {
                    Set<String> set = hiddenGroups(ctx);
                    if (isChecked) set.remove(groupId);
                    else set.add(groupId);
                    saveHiddenGroups(ctx, set);
                    if (onChanged != null) onChanged.run();
                });
                chainRow(index, row);
                list.addView(row);
                index++;
            }
        }
        // Recommendation channels — one row per channel, appended when loadAsync delivers.
        final int load = ++normalLoads;
        new RecommendationSource(ctx).loadAsync(null, recs -> {
            // The page may have been left, switched to sort mode or redrawn meanwhile.
            if (left || sortMode || load != normalLoads) return;
            for (Section rs : recs) {
                final String memberId = rs.id();
                // The initial state comes from the hidden set captured at render time. Toggles
                // write the channel id into hidden_recommendation_channels, not into
                // hidden_groups.
                LinearLayout row = buildRow(rs.title(), !hiddenRecs.contains(memberId), false,
                        isChecked -> {
                            Set<String> set = hiddenRecommendations(ctx);
                            if (isChecked) set.remove(memberId);
                            else set.add(memberId);
                            saveHiddenRecommendations(ctx, set);
                            if (onChanged != null) onChanged.run();
                        });
                // Channel rows arrive after the static rows, so the current child count is the
                // index that links each one below the last row.
                chainRow(list.getChildCount(), row);
                list.addView(row);
            }
        });
    }

    /** Sort mode: replaces the switch list with one arrow row per movable group. The
     *  visible recommendation channels are loaded asynchronously, after which the
     *  list is redrawn including them. */
    private void renderSortList() {
        // The first pass draws from whatever sortRecs holds: nothing on the first entry, the
        // previous load's channels afterwards. This way the list appears before loading finishes.
        renderSortUnits();
        // Sort rows themselves are not focusable, so focus goes to the header icon after each
        // draw.
        icon.requestFocus();
        // The hidden channel ids are passed to the loader, and whatever it delivers replaces
        // sortRecs entirely.
        new RecommendationSource(ctx).loadAsync(hiddenRecommendations(ctx), recs -> {
            // Dropped if the page was left or sort mode was switched off in the meantime.
            if (left || !sortMode) return;
            sortRecs.clear();
            sortRecs.addAll(recs);
            // Full redraw, so each channel row takes its place according to the stored order.
            list.removeAllViews();
            renderSortUnits();
            icon.requestFocus();
        });
    }

    /** Draws one arrow row per movable unit (current order) + D-pad chaining. */
    private void renderSortUnits() {
        // ids and titles come from two separate sortUnits calls over the same preferences, so
        // every id has a title.
        List<String> ids = currentSortIds();
        Map<String, String> titles = sortUnits();
        for (String id : ids) {
            String title = titles.get(id);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding((int)(rowSetPadding * density), 0, (int)(rowSetPadding * density), 0);
            row.setMinimumHeight((int)(rowMinimumHeight * density));
            row.setBackgroundResource(R.drawable.bg_delete_btn);
            row.setFocusable(false); // D-pad targets are the two arrows
            // The tag carries the group id, while the click handlers below capture id directly.
            row.setTag(id);
            row.setLayoutParams(withMargins(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int)(rowMinimumHeight * density)),
                    0, 0, 0, (int)(rowSetMarginBottom * density)));

            TextView label = new TextView(ctx);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            label.setLayoutParams(llp);
            label.setText(title);
            label.setTextColor(Color.WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setFocusable(false);
            row.addView(label);

            // Arrows need generated ids so relinkSortFocus can point focus links at them.
            View up = arrow(R.drawable.ic_arrow_up);
            up.setId(View.generateViewId());
            // -1 moves the row one place up, +1 one place down.
            up.setOnClickListener(v -> moveGroup(id, -1));
            row.addView(up);
            View down = arrow(R.drawable.ic_arrow_down);
            down.setId(View.generateViewId());
            down.setOnClickListener(v -> moveGroup(id, 1));
            row.addView(down);

            list.addView(row);
        }
        // Focus links are set once, after every row exists.
        relinkSortFocus();
    }

    /** Every movable unit in sort mode as an id → title map, built from the current
     *  hidden sets each call, so {@link #currentSortIds()} drops stale stored ids
     *  without touching the persisted order. */
    private Map<String, String> sortUnits() {
        // Insertion order is the fallback display order for ids not yet stored: custom apps,
        // default groups, recommendation channels, then extension sources.
        Set<String> hidden = hiddenGroups(ctx);
        Map<String, String> units = new LinkedHashMap<>();
        // Custom apps first.
        for (String appId : CustomAppsSection.rowIds(ctx)) {
            units.put(appId, CustomAppsSection.name(ctx, appId));
        }
        // Hidden default groups and hidden extension sources get no sort row, and "apps" never
        // does.
        if (MainActivity.isUseDefaultGroup) {
            if (!hidden.contains("continue"))
                units.put("continue",
                        groupTitle("continue"));
            if (!hidden.contains("favorites"))
                units.put("favorites",
                        groupTitle("favorites"));
            if (!hidden.contains("live"))
                units.put("live",
                        groupTitle("live"));
            if (!hidden.contains("vod"))
                units.put("vod",
                        groupTitle("vod"));
            if (!hidden.contains("series"))
                units.put("series",
                        groupTitle("series"));
        }
        // Each loaded recommendation channel is its own movable row.
        for (Section rs : sortRecs) {
            // A later put with the same key would replace the title but keep the earlier position.
            units.put(rs.id(), rs.title());
        }
        if (sourceManager != null) {
            for (MediaSource src : sourceManager.enabled()) {
                if ("iptv".equals(src.id())) continue;
                String id = "ext_" + src.id();
                if (!hidden.contains(id)) units.put(id, src.id().toUpperCase());
            }
        }
        return units;
    }

    private String groupTitle(String id) {
        // Unknown ids, such as ext_ and recommendation ids, fall back to the id itself.
        switch (id) {
            case "apps":
                return ctx.getString(R.string.group_apps);
            case "continue":
                return ctx.getString(R.string.group_continue);
            case "favorites":
                return ctx.getString(R.string.group_favorites);
            case "live":
                return ctx.getString(R.string.group_live);
            case "vod":
                return ctx.getString(R.string.group_vod);
            case "series":
                return ctx.getString(R.string.group_series);
            default:
                return id;
        }
    }

    /**
     * The top-to-bottom sort-mode order: stored ids that are current units come first,
     * in stored order, followed by the remaining units in map order.
     */
    private List<String> currentSortIds() {
        Map<String, String> units = sortUnits();
        List<String> out = new ArrayList<>();
        // Stored ids that are not a current unit (hidden, disabled or gone) are skipped without
        // changing the stored order. Example: stored [live, continue, old] with units {app1,
        // continue, live, vod} gives [live, continue, app1, vod].
        for (String id : groupOrder(ctx)) {
            if (units.containsKey(id) && !out.contains(id)) out.add(id);
        }
        for (String id : units.keySet()) {
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    /** Swaps {@code groupId} with its neighbour in {@code delta} (-1 up / +1 down),
     *  persists immediately (seeding the whole current order, see
     *  {@link #swapGroupOrder}), notifies onChanged and re-chains the D-pad. Nothing
     *  happens when there is no neighbour. */
    private void moveGroup(String groupId, int delta) {
        // The on-screen order is computed afresh. It matches the rows because every move updates
        // both the preferences and the rows.
        List<String> order = currentSortIds();
        int from = order.indexOf(groupId);
        int to = from + delta;
        // Up on the first row or down on the last row does nothing.
        if (from < 0 || to < 0 || to >= order.size()) return;
        // The whole on-screen order is passed as seed, so ids missing from the stored order are
        // appended before the swap.
        swapGroupOrder(ctx, groupId, order.get(to), order);
        if (onChanged != null) onChanged.run();
        // Mirror the swap on the view rows instead of rebuilding, then re-chain focus.
        int lo = Math.min(from, to);
        int hi = Math.max(from, to);
        if (delta < 0) {
            View v = list.getChildAt(lo);
            list.removeViewAt(lo);
            list.addView(v, hi);
        } else {
            View v = list.getChildAt(hi);
            list.removeViewAt(hi);
            list.addView(v, lo);
        }
        relinkSortFocus();
    }

    /** D-pad chaining for the sort rows: up arrow ↔ down arrow within a row, and each
     *  row's up arrow linked to the previous row's up arrow (the first one to the
     *  header icon). */
    private void relinkSortFocus() {
        // Each row holds the text at child 0, the up arrow at 1 and the down arrow at 2.
        View prevUp = null; // up arrow of the previous row
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) child;
            // Skips any child without both arrows.
            if (row.getChildCount() <= 2) continue;
            View up = row.getChildAt(1);
            View down = row.getChildAt(2);
            up.setNextFocusRightId(down.getId());
            down.setNextFocusLeftId(up.getId());
            // The first row's up arrow links up to the header icon, and the icon links down to it.
            if (prevUp == null) {
                icon.setNextFocusDownId(up.getId());
                up.setNextFocusUpId(icon.getId());
            } else {
                prevUp.setNextFocusDownId(up.getId());
                up.setNextFocusUpId(prevUp.getId());
            }
            prevUp = up;
        }
    }

    private ImageView arrow(int drawableRes) {
        ImageView btn = new ImageView(ctx);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                (int)(44 * density), (int)(44 * density));
        p.setMargins((int)(4 * density), 0, (int)(4 * density), 0);
        btn.setLayoutParams(p);
        btn.setImageResource(drawableRes);
        btn.setImageTintList(ctx.getResources()
                .getColorStateList(R.color.icon_tint_selector));
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = (int)(10 * density);
        btn.setPadding(pad, pad, pad, pad);
        btn.setBackgroundResource(R.drawable.bg_delete_btn);
        // The arrows are the only D-pad targets in a sort row.
        btn.setFocusable(true);
        btn.setClickable(true);
        return btn;
    }

    /** A focusable, clickable bg_item row with a title and a switch; clicking the row
     *  toggles the switch. A {@code locked} row has its switch disabled and no click
     *  handler. */
    private LinearLayout buildRow(String titleText, boolean checked, boolean locked,
                                  OnToggle onToggle) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int)(rowSetPadding * density), 0, (int)(rowSetPadding * density), 0);
        row.setMinimumHeight((int)(rowMinimumHeight * density));
        row.setBackgroundResource(R.drawable.bg_item);
        row.setFocusable(true);
        row.setClickable(true);
        row.setLayoutParams(withMargins(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int)(rowMinimumHeight * density)),
                0, 0, 0, (int)(rowSetMarginBottom * density)));

        TextView title = new TextView(ctx);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        title.setLayoutParams(llp);
        title.setText(titleText);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setFocusable(false);
        row.addView(title);

        SwitchCompat sw = new SwitchCompat(ctx);
        // The checked state is set before the listener is attached, so building a row does not
        // fire onToggle.
        sw.setChecked(checked);
        // The switch never takes focus. The focusable row does, and a click on it toggles the
        // switch, which then fires the listener.
        sw.setFocusable(false);
        // A locked switch is disabled and its row gets no click handler, so onToggle never fires
        // for it.
        if (locked) sw.setEnabled(false);
        sw.setOnCheckedChangeListener((b, isChecked) -> onToggle.onToggle(isChecked));
        row.addView(sw);

        if (!locked) {
            row.setOnClickListener(v -> sw.toggle());
        }
        return row;
    }

    /** Links the row at {@code index} vertically: the first row to the header icon,
     *  later rows to the row before them. */
    private void chainRow(int index, View row) {
        // Every call generates a fresh id, so rows drawn again get new ids and new links.
        row.setId(View.generateViewId());
        if (index == 0) {
            icon.setNextFocusDownId(row.getId());
            row.setNextFocusUpId(icon.getId());
        } else {
            // Precondition: the previous row is already in list at index - 1.
            View prev = list.getChildAt(index - 1);
            prev.setNextFocusDownId(row.getId());
            row.setNextFocusUpId(prev.getId());
        }
    }

    private static LinearLayout.LayoutParams withMargins(LinearLayout.LayoutParams lp,
                                                         int l, int t, int r, int b) {
        lp.setMargins(l, t, r, b);
        return lp;
    }

    /**
     * Receives the switch's new checked state, where true means the group or channel is visible.
     */
    private interface OnToggle {
        void onToggle(boolean checked);
    }
}
