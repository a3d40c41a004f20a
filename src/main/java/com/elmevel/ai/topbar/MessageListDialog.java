/*
 * Runs the message center: an untitled dialog that holds the message list and a delete-all button,
 * plus a nested detail dialog for a single message. Clicking a row marks it read, refreshes that
 * row and fires the badge callback, then opens the detail. Deleting from the detail removes the
 * row through the adapter, and the list closes itself once it is empty. Every change goes through
 * MessageAdapter into MessageStore, and the badge callback runs after each one so an outside badge
 * count can be recalculated.
 */
package com.elmevel.ai.topbar;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elmevel.ai.R;
import com.elmevel.ai.model.Message;

/**
 * 消息中心主层（基于 res/layout/dialog_message_list.xml）：
 * 消息条目列表 + 「全部删除」按钮。
 */
public final class MessageListDialog extends DialogFragment {

    private MessageAdapter adapter;
    /**
     * Optional; every call site checks it for null, so the dialog also works without a badge.
     */
    private Runnable onBadgeRefresh;

    /** 设置角标刷新回调（标已读/单删/清空后触发）。 */
    public void setOnBadgeRefresh(Runnable task) {
        this.onBadgeRefresh = task;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature has to run before the window content is set, which is why this sits
            // in onCreateDialog and not in a later lifecycle method.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background means only what the inflated layout draws is
            // visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_message_list, container, false);

        RecyclerView rv = root.findViewById(R.id.message_list);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        // A fresh adapter is made each time the view is created; it holds no data of its own, so
        // nothing is lost when the view is recreated.
        adapter = new MessageAdapter();
        adapter.setOnMessageClickListener(this::onMessageClicked);
        rv.setAdapter(adapter);

        TextView btnDeleteAll = root.findViewById(R.id.btn_delete_all);
        btnDeleteAll.setOnClickListener(v -> onDeleteAll());

        return root;
    }

    /** 条目点击：标已读 → 打开详情二层。 */
    private void onMessageClicked(@NonNull Message msg, int position) {
        // For an already-read message there is no store write, no row refresh and no badge
        // callback; the detail opens directly.
        if (!msg.read) {
            MessageStore.markRead(msg);
            adapter.notifyItemChanged(position);
            if (onBadgeRefresh != null) onBadgeRefresh.run();
        }
        // The detail keeps the clicked position and hands it back on delete, so the row removed is
        // the one that was clicked.
        MessageDetailDialog detail = new MessageDetailDialog(msg, position);
        detail.setOnDeleteListener(pos -> {
            adapter.removeMessage(pos);
            if (onBadgeRefresh != null) onBadgeRefresh.run();
            // Once the last message is gone there is nothing left to show, so the list dialog
            // closes too.
            if (adapter.getItemCount() == 0) dismiss();
        });
        // The detail is shown through the child fragment manager, so this dialog owns it.
        detail.show(getChildFragmentManager(), "msg_detail");
    }

    private void onDeleteAll() {
        // On an empty list the button does nothing: no store write, no badge callback and no
        // dismiss.
        if (adapter.getItemCount() == 0) return;
        adapter.removeAll();
        if (onBadgeRefresh != null) onBadgeRefresh.run();
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) return;
        // Sized in onStart, once the dialog window exists; e.g. on a 1920x1080 screen the list is
        // 1152 by 864 pixels.
        int w = (int) (requireContext().getResources().getDisplayMetrics().widthPixels * 0.6);
        int h = (int) (requireContext().getResources().getDisplayMetrics().heightPixels * 0.8);
        dialog.getWindow().setLayout(w, h);
    }

    /** 消息详情二层弹框（基于 dialog_message_detail.xml）。 */
    public static final class MessageDetailDialog extends BaseDialogFragment {

        /** 单条删除回调（传回列表中该条位置）。 */
        public interface OnDeleteListener {
            /**
             * Receives the list position the detail was opened with.
             */
            void onDelete(int position);
        }

        /**
         * Null only when the dialog was built through the no-argument constructor.
         */
        private final Message message;
        private final int position;
        private OnDeleteListener deleteListener;

        /** Only for the fragment manager's recreation, after which BaseDialogFragment closes it. */
        public MessageDetailDialog() {
            this(null, RecyclerView.NO_POSITION);
        }

        public MessageDetailDialog(@NonNull Message message, int position) {
            this.message = message;
            this.position = position;
        }

        public void setOnDeleteListener(OnDeleteListener l) {
            this.deleteListener = l;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.dialog_message_detail, container, false);

            TextView title = root.findViewById(R.id.detail_title);
            TextView content = root.findViewById(R.id.detail_content);
            TextView time = root.findViewById(R.id.detail_time);
            TextView btnDelete = root.findViewById(R.id.btn_delete_single);
            TextView btnClose = root.findViewById(R.id.btn_close_detail);

            title.setText(message.title);
            content.setText(message.content);
            time.setText(message.time);

            // 单条删除：通知调用方移除该条，然后关闭详情
            btnDelete.setOnClickListener(v -> {
                // The listener runs before the detail closes; with no listener set, the button
                // only closes the detail.
                if (deleteListener != null) deleteListener.onDelete(position);
                dismiss();
            });
            btnClose.setOnClickListener(v -> dismiss());

            // 默认焦点落在「删除本条」
            btnDelete.post(btnDelete::requestFocus);
            return root;
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            if (dialog == null || dialog.getWindow() == null) return;
            // The detail is half the screen width and as tall as its content; e.g. 960 pixels wide
            // on a 1920-pixel screen.
            int w = (int) (requireContext().getResources().getDisplayMetrics().widthPixels * 0.5);
            dialog.getWindow().setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
