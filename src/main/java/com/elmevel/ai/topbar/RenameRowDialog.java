/*
 * Edits the display name of one custom app row in a dialog pinned to the top end of the screen and
 * filling its height. The row is the one given to setRowId; otherwise it is the last existing row,
 * or a newly added row when there are none. Confirming with the button, the Done action or Enter
 * saves the text through CustomAppsSection, runs the onRenamed callback and closes the dialog.
 * Explicit focus links let directional keys move between the input, cancel and confirm.
 */
package com.elmevel.ai.topbar;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.elmevel.ai.R;
import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.homesections.CustomAppsSection;

import java.util.List;

/** 重命名自定义 App 条的右侧悬浮窗（视图 dialog_rename_row；右上对齐、全高）。 */
public final class RenameRowDialog extends DialogFragment {
    /**
     * Null unless set before the dialog is shown; in that case resolveRowId picks the row.
     */
    private String rowId;
    private Runnable onRenamed;
    public void setRowId(String id) { rowId = id; }
    public void setOnRenamed(Runnable r) { onRenamed = r; }

    @Override @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) { window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The slide animation style is set with the other window changes, before the content
            // is created.
            window.setWindowAnimations(R.style.DialogSlideRight);
        }
        return dialog;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_rename_row, container, false);
        // Resolved once per view creation and captured by both confirm paths, so the name is saved
        // to the same row it was loaded from.
        String id = resolveRowId();
        EditText input = root.findViewById(R.id.rename_input);
        input.setText(CustomAppsSection.name(requireContext(), id));
        // Places the cursor after the existing name, so typing adds to the end.
        input.setSelection(input.length());
        View cancel = root.findViewById(R.id.rename_cancel);
        View confirm = root.findViewById(R.id.rename_confirm);
        cancel.setOnClickListener(v -> dismiss());
        confirm.setOnClickListener(v -> applyRename(id, input));
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts both the keyboard's Done action and a hardware Enter; only the key-down
            // counts, so one Enter press saves once and not again on key-up.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                applyRename(id, input); return true;
            }
            return false;
        });
        // Explicit links so directional keys move input to cancel to confirm and back, with no
        // reliance on automatic focus search.
        input.setNextFocusDownId(cancel.getId());
        cancel.setNextFocusUpId(input.getId());
        cancel.setNextFocusRightId(confirm.getId());
        confirm.setNextFocusLeftId(cancel.getId());
        input.post(input::requestFocus);
        return root;
    }

    private void applyRename(String id, EditText input) {
        // The text is passed exactly as typed; nothing here trims it or rejects an empty name.
        CustomAppsSection.saveName(requireContext(), id, input.getText().toString());
        if (onRenamed != null) onRenamed.run();
        dismiss();
    }

    private String resolveRowId() {
        if (rowId != null) return rowId;
        List<String> ids = CustomAppsSection.rowIds(requireContext());
        // When no rows exist, opening the dialog calls addRow before anything is confirmed.
        return ids.isEmpty() ? CustomAppsSection.addRow(requireContext())
                : ids.get(ids.size() - 1);
    }

    @Override public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) return;
        // Width is the fraction MainActivity.dialog_w of the screen width; e.g. a fraction of 0.3
        // on a 1920-pixel screen gives 576 pixels.
        int w = (int) (requireContext().getResources().getDisplayMetrics().widthPixels
                * MainActivity.dialog_w);
        dialog.getWindow().setLayout(w, ViewGroup.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // END with TOP and zero offsets pins the window to the top corner on the end side, which
        // is the right edge in left-to-right layouts.
        lp.gravity = Gravity.END | Gravity.TOP;
        lp.x = 0; lp.y = 0;
        dialog.getWindow().setAttributes(lp);
    }
}
