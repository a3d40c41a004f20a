/*
 * Holds the app's messages in process-wide static state, stores them as one JSON file in the app's
 * files directory, and merges in a remote message list fetched over HTTP. init must run before
 * load, sync or persist, because each of them finds the file through the stored application
 * context. list() returns the live backing list that the adapter reads, so removals should go
 * through remove or removeAll to keep deletedIds and the file in step. sync fetches on a
 * background thread, but it merges and persists on the main thread.
 */
package com.elmevel.ai.topbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.model.Message;
import com.elmevel.ai.model.MessageType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息本地存储（进程级单例，面板不持有其生命周期）。
 *
 * 持久化到 getFilesDir() 下的 {@link MainActivity#FILE_NAME}，
 * 同时存 已读状态 ＋ 用户已删除消息的 id 集合（deletedIds）。同步时按 id 合并：
 * 远程有本地没有则追加，已在 deletedIds 的不再追加。
 *
 * 已读/删除修改后通过 persist() 立即写回文件；文件顶层对象只含
 * "messages" 与 "deletedIds" 两个数组。
 */
public final class MessageStore {

    /**
     * Set by init; load and persist need it to find the file, while clear still works if it was
     * never set.
     */
    private static Context appContext;

    private static final List<Message> messages = new ArrayList<>();
    /** 用户已删除的消息 id，同步时据此过滤远程重复追加。 */
    private static final Set<String> deletedIds = new HashSet<>();

    private MessageStore() {
    }

    /** 注入 context（仅取 applicationContext，避免持有 Activity）。 */
    public static void init(@NonNull Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    /**
     * 从存储文件加载已删除 id 集合与消息；文件不存在/损坏时清空为初始态。
     */
    public static void load() {
        // Both collections are reset first, so a missing file leaves the store empty rather than
        // holding earlier contents.
        messages.clear();
        deletedIds.clear();
        try {
            File f = new File(appContext.getFilesDir(), MainActivity.FILE_NAME);
            if (!f.exists()) return;
            JSONObject obj = new JSONObject(readFile(f));
            // A missing "messages" array throws, and the catch below then resets both collections;
            // a missing "deletedIds" array just counts as empty.
            messages.addAll(parseArray(obj.getJSONArray("messages")));
            JSONArray del = obj.optJSONArray("deletedIds");
            if (del != null) {
                for (int i = 0; i < del.length(); i++) deletedIds.add(del.getString(i));
            }
        } catch (Exception e) {
            messages.clear();
            deletedIds.clear();
        }
    }

    /**
     * 联网拉取远程消息并与本地合并，完成后回调（在主线程）；拉取失败时也回调。
     */
    public static void sync(@Nullable Runnable onDone) {
        new Thread(() -> {
            List<Message> remote;
            try {
                remote = fetchRemote();
            } catch (Exception e) {
                // If the fetch fails, the callback still runs on the main thread, local data is
                // left as it was and nothing is written.
                if (onDone != null) postMain(onDone);
                return;
            }
            // Merging on the main thread means the list the adapter reads is not changed from the
            // background thread.
            postMain(() -> {
                merge(remote);
                persist();
                if (onDone != null) onDone.run();
            });
        }).start();
    }

    /** 将当前消息列表 + deletedIds 持久化（删除/已读/远程合并时调用）。 */
    public static void persist() {
        try {
            // Write errors are swallowed, so the in-memory state stays changed even when the file
            // was not updated.
            writeFile(new File(appContext.getFilesDir(), MainActivity.FILE_NAME), toJson());
        } catch (Exception ignored) {
        }
    }

    public static List<Message> list() {
        // Returns the live list, not a copy; any change made through it skips deletedIds and the
        // file.
        return messages;
    }

    /** 未读消息总数（角标数值）。 */
    public static int unreadCount() {
        int n = 0;
        for (Message m : messages) {
            if (!m.read) n++;
        }
        Log.e("test", "MessageStore unreadCount" + n);
        return n;
    }

    /** 将一条消息标记为已读并持久化（点击打开详情时调用）。 */
    public static void markRead(@Nullable Message m) {
        // Null and already-read messages return early, so repeated clicks cause no extra writes.
        if (m == null || m.read) return;
        m.read = true;
        persist();
    }

    /** 删除一条消息：从列表移除、加入 deletedIds 并持久化。 */
    public static void remove(int index) {
        if (index < 0 || index >= messages.size()) return;
        Message m = messages.remove(index);
        // Recording the id stops the next sync from adding the same message back.
        deletedIds.add(m.id);
        persist();
    }

    /** 删除全部消息：全部加入 deletedIds 后清空列表并持久化。 */
    public static void removeAll() {
        if (messages.isEmpty()) return;
        // Every id is recorded before the list is cleared; without this, the next sync would bring
        // all of them back.
        for (Message m : messages) deletedIds.add(m.id);
        messages.clear();
        persist();
    }

    /** 清空内存态 + deletedIds + 存储文件。 */
    public static void clear() {
        // Unlike removeAll, this also forgets deletedIds, so a later sync can add previously
        // deleted messages again.
        messages.clear();
        deletedIds.clear();
        if (appContext != null) {
            File f = new File(appContext.getFilesDir(), MainActivity.FILE_NAME);
            if (f.exists()) f.delete();
        }
    }

    // ---------------- 远程拉取 + 合并 ----------------

    private static List<Message> fetchRemote() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(MainActivity.MESSAGE_URL)
                .openConnection();
        // Connecting and reading each time out after 10 seconds; a timeout throws, and sync then
        // reports completion without merging.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            JSONObject obj = new JSONObject(readStream(in));
            return parseArray(obj.getJSONArray("messages"));
        } finally {
            conn.disconnect();
        }
    }

    private static void merge(@NonNull List<Message> remote) {
        // Holds the ids already present locally; because add returns false for a repeat,
        // duplicates inside the remote list itself are filtered out too.
        Set<String> exists = new HashSet<>();
        for (Message m : messages) exists.add(m.id);
        for (Message m : remote) {
            // e.g. with local [a], deleted {b} and remote [a, b, c]: a is already present, b was
            // deleted, so only c is appended, at the end.
            if (deletedIds.contains(m.id)) continue;
            if (!exists.add(m.id)) continue;
            messages.add(m);
        }
    }

    // ---------------- JSON ----------------

    private static List<Message> parseArray(JSONArray arr) throws Exception {
        List<Message> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            String id = o.optString("id");
            // Entries without an id are dropped, because both merging and deletion key on it.
            if (id.isEmpty()) continue;
            Message m = new Message(
                    id,
                    parseType(o.optString("type")),
                    o.optString("title"),
                    o.optString("content"),
                    parseTime(o)
            );
            // Entries that lack a "read" field start as unread.
            m.read = o.optBoolean("read", false);
            out.add(m);
        }
        return out;
    }

    /** 优先取规范化的 "time" 字符串；无则由远程 "timestamp"(毫秒) 格式化。 */
    private static String parseTime(JSONObject o) {
        String ts = o.optString("time", "");
        // Locally saved entries always carry the formatted "time" string, so reloaded messages
        // take this branch; only entries without it fall back to the timestamp.
        if (!ts.isEmpty()) return ts;
        long millis = o.optLong("timestamp", -1L);
        // A zero, negative or missing timestamp gives an empty time string.
        if (millis > 0) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(new Date(millis));
        }
        return "";
    }

    private static MessageType parseType(String s) {
        try {
            // An unknown or empty type name makes valueOf throw, so the type falls back to SYSTEM.
            return MessageType.valueOf(s);
        } catch (Exception e) {
            return MessageType.SYSTEM;
        }
    }

    /** 将当前消息列表 + deletedIds 序列化为存储文件的顶层对象。 */
    private static String toJson() throws Exception {
        JSONArray arr = new JSONArray();
        for (Message m : messages) {
            JSONObject o = new JSONObject();
            o.put("id", m.id);
            o.put("type", m.type.name());
            o.put("title", m.title);
            o.put("content", m.content);
            o.put("time", m.time);
            o.put("read", m.read);
            arr.put(o);
        }
        JSONArray del = new JSONArray();
        for (String id : deletedIds) del.put(id);
        JSONObject root = new JSONObject();
        root.put("messages", arr);
        root.put("deletedIds", del);
        return root.toString();
    }

    // ---------------- IO ----------------

    private static void postMain(@NonNull Runnable r) {
        // Posting to the main looper runs merges and callbacks on the UI thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String readFile(@NonNull File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return readStream(in);
        }
    }

    private static String readStream(@NonNull InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        // Lines are joined without separators; in JSON, line breaks inside strings are escaped, so
        // the parsed content is unchanged.
        return sb.toString();
    }

    private static void writeFile(@NonNull File f, @NonNull String data) throws Exception {
        // FileOutputStream truncates the file, so each persist replaces all of the previous
        // content.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }
}
