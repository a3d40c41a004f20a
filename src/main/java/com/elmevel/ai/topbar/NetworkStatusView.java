/*
 * Shows one network icon chosen from a StatusCenter snapshot: the offline icon when there is no
 * connection, otherwise an icon for the connection type.
 */
package com.elmevel.ai.topbar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elmevel.ai.R;
import com.elmevel.ai.status.StatusCenter;

public final class NetworkStatusView extends AppCompatImageView {
    public NetworkStatusView(Context c) {
        this(c, null);
    }

    public NetworkStatusView(Context c, AttributeSet a) {
        super(c, a);
    }

    /**
     * The icon changes only when render is called; the view reads no status by itself.
     */
    public void render(StatusCenter s) {
        if (!s.network().connected) {
            setImageResource(R.drawable.icon_network_offline);
            return;
        }
        // The type is matched as an exact string, so any other value, including a different letter
        // case, gets the generic icon.
        switch (s.network().type) {
            case "ethernet":
                setImageResource(R.drawable.icon_network_ethernet); break;
            case "wifi":
                setImageResource(R.drawable.icon_network_wifi); break;
            default:
                setImageResource(R.drawable.ic_network_other); break;
        }
    }
}
