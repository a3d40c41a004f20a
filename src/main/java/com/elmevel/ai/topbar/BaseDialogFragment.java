package com.elmevel.ai.topbar;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the launcher's right-side dialogs. It sets no content on the dialog, so subclasses can
 * still request window features right after super.onCreateDialog().
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are plain fields set before show(), so a restored instance has none and would
        // come back dead; it closes instead.
        if (savedInstanceState != null) dismissForGood();
    }

    /**
     * Closes the dialog without it coming back. Safe after onSaveInstanceState (HOME can arrive
     * then), when not added, and when a dismiss is already under way.
     */
    public void dismissForGood() {
        if (isAdded() && !isRemoving()) dismissAllowingStateLoss();
    }
}
