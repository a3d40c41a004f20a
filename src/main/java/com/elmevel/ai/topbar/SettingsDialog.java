/*
 * Shows a settings rail as a dialog fragment: onCreateDialog strips the title and makes the window
 * transparent with a slide animation, onCreateView inflates the rows and forwards each click to an
 * optional OnSettingAction, and onStart sizes the window and pins it to the top-end corner.
 * Between onStart and onStop a main-thread handler refreshes a clock every ten seconds, and the
 * dialog observes the optional StatusCenter so the network row follows connection changes.
 * setStatusCenter has to be called before onStart for the row to be rendered and observed; the
 * action listener is read at click time.
 */
package com.elmevel.ai.topbar;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elmevel.ai.R;
import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.status.StatusCenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vertical settings rail anchored to the top-right corner, taking 32 % of
 * screen width.
 *
 * <p>Tapping the big settings icon at the top opens the OS Settings. Items:
 * Launcher / Network / Software update / Help center / Network storage /
 * System info.</p>
 *
 * <p>Network row reflects the live {@link StatusCenter} when one is wired
 * via {@link #setStatusCenter}.</p>
 */
public final class SettingsDialog extends BaseDialogFragment
                                  implements StatusCenter.Observer {

    /**
     * Callbacks for each rail entry; the dialog itself opens nothing and only forwards clicks.
     */
    public interface OnSettingAction {
        void onSystemSettings();
        void onLauncherSettings();
        void onNetworkSettings();
        void onSoftwareUpdate();
        void onHelpCenter();
        void onNetworkStorage();
        void onSystemInfo();
    }

    private @Nullable OnSettingAction actionListener;
    private @Nullable StatusCenter statusCenter;

    private @Nullable TextView       clockText;
    private @Nullable ImageView      networkIcon;
    private @Nullable TextView       networkText;

    /**
     * One formatter per dialog; the pattern puts the weekday and date on one line and 24-hour time
     * on the next.
     */
    private final SimpleDateFormat clockFmt =
        new SimpleDateFormat("EEE, MMM dd\nHH:mm", Locale.getDefault());
    private Handler clockHandler;
    /**
     * Writes the current time, then reposts itself every 10 seconds while clockHandler is set, so
     * a minute change can show up to about 10 seconds late.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            if (clockText != null) clockText.setText(clockFmt.format(new Date()));
            if (clockHandler != null) clockHandler.postDelayed(this, 10_000L);
        }
    };


    public void setOnSettingAction(@Nullable OnSettingAction l) { this.actionListener = l; }
    public void setStatusCenter(@Nullable StatusCenter sc) { this.statusCenter = sc; }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();

        if (window != null) {
            // requestFeature has to come before the window's content is set, which is why it runs
            // here ahead of the layout from onCreateView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogSlideRight);
        }

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_settings, container, false);

        clockText   = root.findViewById(R.id.settings_clock);
        // Fills the clock at once so it is not blank before onStart posts the first tick.
        clockText.setText(clockFmt.format(new Date()));
        networkIcon = root.findViewById(R.id.item_network_settings_icon);
        networkText = root.findViewById(R.id.item_network_settings_text);

        // Renders once now if a StatusCenter was set; onStart renders again and starts observing.
        if (statusCenter != null) renderNetwork(statusCenter);

        root.findViewById(R.id.settings_big_icon)
            .setOnClickListener(v -> {
                if (actionListener != null) actionListener.onSystemSettings();
            });

        root.findViewById(R.id.item_launcher_settings)
            .setOnClickListener(v -> {
                if (actionListener != null) actionListener.onLauncherSettings();
            });

        root.findViewById(R.id.item_network_settings)
            .setOnClickListener(v -> {
                if (actionListener != null) actionListener.onNetworkSettings();
            });

        root.findViewById(R.id.item_software_update)
            .setOnClickListener(v -> {
                if (actionListener != null) actionListener.onSoftwareUpdate();
            });

        root.findViewById(R.id.item_help_center)
            .setOnClickListener(v -> {
                if (actionListener != null) actionListener.onHelpCenter();
            });

        root.findViewById(R.id.item_network_storage)
            .setOnClickListener(v -> {
                if (actionListener != null) actionListener.onNetworkStorage();
            });

        root.findViewById(R.id.item_system_info)
            .setOnClickListener(v -> {
                if (actionListener != null) actionListener.onSystemInfo();
            });

        // Initial focus: settings icon at top.
        root.findViewById(R.id.settings_big_icon).post(() ->
            root.findViewById(R.id.settings_big_icon).requestFocus());

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null && d.getWindow() != null) {
            // Width is 32 % of screen width: on a 1920 px wide display this is (int) 614.4 = 614
            // px, and the height wraps the content.
            int widthPx = (int) (requireContext().getResources().getDisplayMetrics().widthPixels
                                 * 0.32);
            d.getWindow().setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            lp.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
            // Offsets from the top-end corner are MainActivity.dialog_m scaled by display density,
            // so a value of 16 at density 2.0 gives 32 px.
            lp.x = (int) (MainActivity.dialog_m * requireContext().getResources().getDisplayMetrics().density);
            lp.y = (int) (MainActivity.dialog_m * requireContext().getResources().getDisplayMetrics().density);
            d.getWindow().setAttributes(lp);
        }
        // A fresh handler each start; posting clockTick queues a first update and begins the
        // 10-second cycle.
        clockHandler = new Handler(Looper.getMainLooper());
        clockHandler.post(clockTick);
        if (statusCenter != null) {
            // Re-renders before observing so the row reflects any change made while the dialog was
            // stopped.
            renderNetwork(statusCenter);
            statusCenter.addObserver(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (clockHandler != null) {
            // Removing the pending tick and nulling the handler stop the self-reposting clock;
            // onStart recreates both.
            clockHandler.removeCallbacks(clockTick);
            clockHandler = null;
        }
        // Unregisters so the StatusCenter stops calling back into a stopped dialog; pairs with
        // addObserver in onStart.
        if (statusCenter != null) statusCenter.removeObserver(this);
    }

    @Override public void onStatusChanged(@NonNull StatusCenter sc) { renderNetwork(sc); }

    private void renderNetwork(@NonNull StatusCenter sc) {
        // Returns early until onCreateView has found the network views, so status callbacks before
        // that do nothing.
        if (networkIcon == null || networkText == null) return;
        int icon;
        String label;
        if (!sc.network().connected) {
            icon  = R.drawable.icon_network_offline;
            label = getString(R.string.no_network_connected);
        } else {
            // Only connected networks reach the type check; "wifi" and "ethernet" get their own
            // icon and label, and any other type falls back to a generic network entry.
            switch (sc.network().type) {
                case "wifi":     icon = R.drawable.icon_network_wifi;     label = getString(R.string.wi_fi); break;
                case "ethernet": icon = R.drawable.icon_network_ethernet; label = getString(R.string.ethernet); break;
                default:         icon = R.drawable.ic_network_other;   label = getString(R.string.network); break;
            }
        }
        networkIcon.setImageResource(icon);
        networkText.setText(label);
    }
}
