/*
 * A right-side dialog that holds settings pages in a PageStackView and serves as their PanelHost.
 * The panel set by setRootPanel is pushed on the first start, and panels open further pages
 * through push. Back pops one page, or closes the dialog when only the root is left. onStart sizes
 * the window to a fraction of the screen width at full height, anchored to the top end.
 */
package com.elmevel.ai.topbar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elmevel.ai.R;
import com.elmevel.ai.core.MainActivity;

/**
 * Dialog hosting the launcher settings pages in a stack.
 * Back pops if the stack is deeper than one page, else dismisses.
 */
public final class LauncherSettingsHostDialog extends BaseDialogFragment implements PanelHost {

    private PageStackView stack;
    /**
     * Must be set before the dialog starts; without it the stack stays empty.
     */
    private LauncherPanel rootPanel;

    public void setRootPanel(LauncherPanel panel) {
        this.rootPanel = panel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            // Window features must be requested before content is set, so this runs here and not
            // in onStart.
            window.requestFeature(android.view.Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogSlideRight);
        }
        // Back pops inside the stack, else closes the dialog.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Only the down event of Back is consumed. Other keys and the up event return false.
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK
                    && event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                if (stack != null && stack.size() > 1) stack.pop();
                else dismiss();
                return true;
            }
            return false;
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stack = new PageStackView(requireContext());
        // The stack itself can also close the dialog when back reaches its root.
        stack.setOnBackAtRoot(this::dismiss);
        return stack;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Width is the screen width times MainActivity.dialog_w. For example, a fraction of
            // 0.5 on a 1920-pixel screen gives 960 pixels.
            int w = (int) (requireContext().getResources().getDisplayMetrics().widthPixels * MainActivity.dialog_w);
            dialog.getWindow().setLayout(w, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.TOP | Gravity.END;
            params.x = 0;
            params.y = 0;
            dialog.getWindow().setAttributes(params);
        }
        // Pushed only while the stack is empty, so a later onStart does not add the root twice.
        if (stack.size() == 0 && rootPanel != null) push(rootPanel);
    }

    @Override
    public void push(LauncherPanel panel) {
        // Before onCreateView the stack does not exist yet, and the push is dropped.
        if (stack == null) return;
        // The panel builds a fresh view, with this dialog as host, on every push.
        stack.push(panel.build(this), panel);
    }

    @Override
    public void pop() {
        if (stack != null) stack.pop();
    }

    @Override
    public void finish() {
        dismiss();
    }

    @Override
    public Context context() {
        // Throws when the fragment is not attached, as requireContext does.
        return requireContext();
    }
}
