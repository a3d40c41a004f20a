/*
 * Classifies a typed or recognised command into a LauncherIntent by trying keyword rules in a
 * fixed order: settings, open or launch, search or find, then play or watch. Anything else becomes
 * a free-text search. Matching uses a lowercased copy, while extracted arguments come from the
 * trimmed original, so their case is kept.
 */
package com.elmevel.ai.ai;

import com.elmevel.ai.model.IntentType;
import com.elmevel.ai.model.LauncherIntent;

import java.util.Locale;

/**
 * Lightweight rule-based intent parser for typed or recognized commands.
 */
public final class IntentParser {

    public LauncherIntent parse(String input) {
        if (input == null) return LauncherIntent.unknown("");
        String raw = input.trim();
        if (raw.isEmpty()) return LauncherIntent.unknown(raw);
        String s = raw.toLowerCase(Locale.ROOT);

        // Settings shortcuts
        if (s.contains("setting") || s.contains("设置")) {
            return LauncherIntent.of(IntentType.OPEN_SETTINGS, null, null, raw);
        }

        // Open / launch application
        if (s.startsWith("open ") || s.startsWith("launch ") || s.startsWith("打开")) {
            String app = stripLeadingVerb(raw);
            return LauncherIntent.of(IntentType.OPEN_APP, "appName", app, raw);
        }

        // Search: "search X" / "find X" / "搜索 X" / "查找 X"
        if (s.startsWith("search ") || s.startsWith("find ") || s.startsWith("搜索") || s.startsWith("查找")) {
            String q = stripLeadingVerb(raw);
            return LauncherIntent.of(IntentType.SEARCH, "queryString", q, q);
        }

        // Play / watch: "play X" / "播放 X" / "watch X" / "看 X"
        if (s.startsWith("play ") || s.startsWith("watch ") || s.startsWith("播放")
                || s.startsWith("看") || s.startsWith("观看")) {
            String target = stripLeadingVerb(raw);
            // Example: "play Series Alpha" strips to "Series Alpha", whose lowercase form contains
            // "series", giving PLAY_SERIES with key seriesQuery.
            IntentType type = classifyMediaTarget(target.toLowerCase(Locale.ROOT));
            return LauncherIntent.of(type, keyFor(type), target, raw);
        }

        // Default: treat as a free-text search
        return LauncherIntent.of(IntentType.SEARCH, "queryString", raw, raw);
    }

    private IntentType classifyMediaTarget(String q) {
        if (q.startsWith("smb://")) return IntentType.PLAY_SMB;
        if (q.contains("movie") || q.contains("vod") || q.contains("电影")) return IntentType.PLAY_VOD;
        if (q.contains("series") || q.contains("episode") || q.contains("剧")) return IntentType.PLAY_SERIES;
        return IntentType.PLAY_CHANNEL;
    }

    private String keyFor(IntentType t) {
        switch (t) {
            case PLAY_VOD: return "vodQuery";
            case PLAY_SERIES: return "seriesQuery";
            case PLAY_SMB: return "smbUri";
            default: return "channelQuery";
        }
    }

    /**
     * Chinese verbs are removed by prefix because they need no following space; otherwise
     * everything up to the first space is dropped, and text without a space comes back unchanged.
     */
    private String stripLeadingVerb(String s) {
        int idx = s.indexOf(' ');
        String[] verbs = {"搜索", "查找", "打开", "播放", "观看", "看"};
        for (String v : verbs) if (s.startsWith(v)) return s.substring(v.length()).trim();
        return idx > 0 ? s.substring(idx + 1).trim() : s;
    }
}
