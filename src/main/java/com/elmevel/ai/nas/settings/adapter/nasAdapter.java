/*
 * Binds server entries to rows of the focus-driven list and remembers which row last took focus.
 * The base adapter inflates the row layout, builds the holder and calls onSetItemData for each
 * position. The focus and hover listeners it installs call onItemFocus, which stores that position
 * in ItemFocusPosition for the host to read. Position 0 is drawn as a single-label row, and every
 * later position as a server with its address and mount state.
 */
package com.elmevel.ai.nas.settings.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.R;
import com.elmevel.ai.nas.settings.nasSetActivity;
import com.elmevel.ai.nas.settings.widget.nasRecyclerView;

import java.util.List;

public class nasAdapter extends nasRecyclerView.CustomAdapter<Integer> {

    public int ItemFocusPosition = 0;
    List<nasSetActivity.serverData> datas;
    /**
     * Indexed by row kind: 0 for the first row, 1 for a mounted server, 2 for a server that is not
     * mounted.
     */
    int[] link_icon = {
            R.drawable.nas_add_link,
            R.drawable.nas_link_on,
            R.drawable.nas_link_off
    };

    public nasAdapter(Context context, List<nasSetActivity.serverData> data) {
        super(context, data);
        this.datas = data;
    }

    @Override
    protected RecyclerView.ViewHolder onSetViewHolder(View view) {
        return new GalleryViewHolder(view);
    }

    @Override
    protected int onSetItemLayout() {
        return R.layout.nas_main_item;
    }

    @Override
    protected void onSetItemData(RecyclerView.ViewHolder viewHolder, int i) {
        GalleryViewHolder holder = (GalleryViewHolder) viewHolder;
        try {
            // The first entry's serverName goes into portalType while the serverName view is gone,
            // so that row shows one label, no link text and the first icon.
            if (i == 0) {
                holder.serverName.setVisibility(View.GONE);
                holder.portalType.setText(datas.get(i).serverName);
                holder.serverLink.setText("");
                holder.isConnected.setImageResource(link_icon[0]);
            } else {
                holder.serverName.setVisibility(View.VISIBLE);
                holder.portalType.setText("");
                holder.serverName.setText(datas.get(i).serverName);

                // When isHidePortal is set, a fixed run of asterisks replaces the URL so the
                // address never appears on screen.
                if (datas.get(i).isHidePortal)
                    holder.serverLink.setText("****************");
                else
                    holder.serverLink.setText(datas.get(i).url);

                if (datas.get(i).isMounted) {
                    holder.isConnected.setImageResource(link_icon[1]);
                } else {
                    holder.isConnected.setImageResource(link_icon[2]);
                }
            }
        } catch (Exception e) { }
    }

    @Override
    protected void onItemFocus(View view, int i) {
        // Set on both hover-enter and focus gain by the base adapter, and never reset when focus
        // leaves, so it keeps the last focused position.
        ItemFocusPosition = i;
    }

    @Override
    protected void onItemGetNormal(View view, int i) {
    }

    @Override
    protected int getCount() {
        return mData.size();
    }

    private class GalleryViewHolder extends RecyclerView.ViewHolder {
        TextView serverName, serverLink, portalType;
        ImageView isConnected;

        GalleryViewHolder(View itemView) {
            super(itemView);
            serverName = itemView.findViewById(R.id.serverName);
            serverLink = itemView.findViewById(R.id.serverLink);
            portalType = itemView.findViewById(R.id.portalType);
            isConnected = itemView.findViewById(R.id.isConnected);
        }
    }
}
