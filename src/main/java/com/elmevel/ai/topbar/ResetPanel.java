/*
 * Builds a confirmation panel that a PanelHost shows: build inflates the layout and wires both
 * buttons, and focusFirst later moves focus to cancel. Cancel only pops the panel, while confirm
 * runs the optional listener before popping, so the reset callback fires while the panel is still
 * on the host.
 */
package com.elmevel.ai.topbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmevel.ai.R;

/**
 * Embedded reset confirmation panel with cancel and confirm buttons.
 */
public final class ResetPanel implements LauncherPanel {

    public interface OnResetConfirmed {
        void onReset();
    }

    private final OnResetConfirmed listener;
    private ViewGroup root;

    public ResetPanel(OnResetConfirmed listener) {
        this.listener = listener;
    }

    @Override
    public ViewGroup build(PanelHost host) {
        root = (ViewGroup) LayoutInflater.from(host.context())
            .inflate(R.layout.dialog_reset_confirm, null);
        root.findViewById(R.id.btn_reset_cancel).setOnClickListener(v -> host.pop());
        root.findViewById(R.id.btn_reset_confirm).setOnClickListener(v -> {
            if (listener != null) listener.onReset();
            host.pop();
        });
        return root;
    }

    @Override
    public boolean focusFirst() {
        // Returns false before build has run, because root is still null then.
        View cancel = root == null ? null : root.findViewById(R.id.btn_reset_cancel);
        return cancel != null && cancel.requestFocus();
    }
}
