/*
 * Stand-in for the system TV provider (authority android.media.tv), a host program that is not
 * part of this project. It stores what publishing apps insert into its "channel" and
 * "preview_program" tables and answers queries with the asked projection, a "column = ?"
 * selection, and the "channel" parameter of a preview-programs URI. Runs register it through
 * Robolectric.
 */
package com.elmevel.ai.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StubTvProvider extends ContentProvider {

    private final Map<String, List<ContentValues>> tables = new TreeMap<>();

    /** Registers a new provider for authority android.media.tv in this run. */
    public static StubTvProvider register() {
        return Robolectric.setupContentProvider(StubTvProvider.class, TvContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = table(uri);
        ContentValues row = new ContentValues(values);
        long id = rows.size() + 1;
        row.put("_id", id);
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sortOrder) {
        List<ContentValues> rows = table(uri);
        String[] columns = projection != null ? projection
                : rows.isEmpty() ? new String[]{"_id"} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor out = new MatrixCursor(columns);
        String channel = uri.getQueryParameter("channel");
        String column = selection == null ? null : selection.split("=")[0].trim();
        for (ContentValues row : rows) {
            if (channel != null && !channel.equals(row.getAsString("channel_id"))) continue;
            if (column != null && !args[0].equals(row.getAsString(column))) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            out.addRow(values);
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
