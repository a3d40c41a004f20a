/*
 * Shows one of three sync icons for the StatusCenter passed to render: none when no sync time is
 * recorded, ok after a successful sync and error otherwise, and it changes only when render is
 * called again.
 */
package com.elmevel.ai.topbar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elmevel.ai.R;
import com.elmevel.ai.status.StatusCenter;

/** Little marker in the topbar that mirrors the sync state of {@link StatusCenter}. */
public final class SyncStatusView extends AppCompatImageView {

    public SyncStatusView(Context c) { this(c, null); }
    public SyncStatusView(Context c, AttributeSet a) { super(c, a); }

    public void render(StatusCenter sc) {
        if (sc.sync().lastSyncMs <= 0) setImageResource(R.drawable.ic_sync_none);
        else if (sc.sync().lastSuccess) setImageResource(R.drawable.ic_sync_ok);
        else setImageResource(R.drawable.ic_sync_error);
    }
}
