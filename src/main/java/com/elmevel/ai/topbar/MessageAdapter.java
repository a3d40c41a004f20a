/*
 * Shows the shared in-memory message list from MessageStore as rows, with a bold title and a
 * visible dot for unread items, and passes row clicks to a listener. It keeps no copy of the data:
 * every count and every bind reads MessageStore.list() directly. Because of that, each deletion
 * changes the store first and then sends the matching RecyclerView notification.
 */
package com.elmevel.ai.topbar;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.R;
import com.elmevel.ai.model.Message;

/**
 * 消息列表 Adapter —— 标题（未读加粗）+ 精简描述。
 * 数据源直接复用 {@link MessageStore#list()}，删除后同步通知列表与存储文件。
 */
public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.VH> {

    /** 条目 click 回调（打开详情 + 标已读）。 */
    public interface OnMessageClickListener {
        void onMessageClick(@NonNull Message msg, int position);
    }

    /**
     * Null until set; while it is null, row clicks do nothing.
     */
    private OnMessageClickListener clickListener;

    public void setOnMessageClickListener(OnMessageClickListener l) {
        this.clickListener = l;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        // Reads straight from the store, so position must be a valid index into the current list;
        // getItemCount reads the same list, which keeps the two in step.
        Message msg = MessageStore.list().get(position);
        h.title.setText(msg.title);
        h.content.setText(msg.content);
        h.time.setText(msg.time);

        final boolean read = msg.read;
        h.title.setTypeface(read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        // 已读：占位保留（不移除），仅隐藏红点，版式不跳动
        h.unreadDot.setVisibility(read ? View.INVISIBLE : View.VISIBLE);

        // The message and the position are captured when the row is bound, so the listener
        // receives the position this row had at that moment.
        h.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onMessageClick(msg, position);
            }
        });
    }

    /** 删除指定位置消息（同步持久化）。 */
    public void removeMessage(int position) {
        // Out-of-range positions are ignored, so the store and the notifications never get out of
        // step.
        if (position < 0 || position >= MessageStore.list().size()) return;
        MessageStore.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one move up by one, so they are rebound to refresh the positions
        // their click handlers captured; e.g. removing index 2 of 6 leaves 5 items and rebinds 3
        // rows starting at index 2.
        notifyItemRangeChanged(position, MessageStore.list().size() - position);
    }

    /** 删除全部消息。 */
    public void removeAll() {
        // The count is read before clearing, because afterwards the list is empty and the removed
        // range could not be reported.
        int n = MessageStore.list().size();
        if (n == 0) return;
        MessageStore.removeAll();
        notifyItemRangeRemoved(0, n);
    }

    @Override
    public int getItemCount() {
        return MessageStore.list().size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView content;
        final TextView time;
        final View unreadDot;

        VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.msg_title);
            content = v.findViewById(R.id.msg_content);
            time = v.findViewById(R.id.msg_time);
            unreadDot = v.findViewById(R.id.msg_unread_dot);
        }
    }
}
