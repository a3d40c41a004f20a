/*
 * Picks one player icon from a StatusCenter snapshot, in this order: offline first, then error,
 * then the playback state.
 */
package com.elmevel.ai.topbar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elmevel.ai.R;
import com.elmevel.ai.model.PlaybackState;
import com.elmevel.ai.status.StatusCenter;

public final class PlayerStatusView extends AppCompatImageView {
    public PlayerStatusView(Context c) {
        this(c, null);
    }

    public PlayerStatusView(Context c, AttributeSet a) {
        super(c, a);
    }

    public void render(StatusCenter s) {
        if (!s.player().online) {
            setImageResource(R.drawable.ic_player_offline);
            return;
        }

        // Error is checked before the switch, so an online player in the error state always shows
        // the error icon.
        if (s.player().state == PlaybackState.ERROR) {
            setImageResource(R.drawable.ic_player_error);
            return;
        }

        switch (s.player().state) {
            case PLAYING:
                setImageResource(R.drawable.ic_player_playing); break;
            case PAUSED:
                setImageResource(R.drawable.ic_player_paused); break;
            case BUFFERING:
                setImageResource(R.drawable.ic_player_buffering); break;
            // Any other playback state falls back to the stopped icon.
            default:
                setImageResource(R.drawable.ic_player_stopped);
        }
    }
}
