/*
 * Keeps per-session app data in one SQLite database: favourites and watch history keyed by
 * session, kind and id, a catalog cache stored as one JSON row per category or stream, and a
 * synced table recording when each kind's catalog was saved. Every query and delete is filtered by
 * session, so sessions never see each other's rows. History order relies on rowid: progress
 * replaces the whole row, which gives it a fresh rowid, and history reads by rowid descending.
 * cache and clearCache change catalog and synced together, so cachedAt reports 0 once the rows are
 * gone.
 */
package com.talvilor.maxplayultra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * repo.db, per session: favourites, watch history (the newest row last written, by rowid) and the
 * catalog cache, one row per category or stream so no row grows with the catalog.
 */
final class Store extends SQLiteOpenHelper {
    /**
     * Schema version 1 with no cursor factory; the helper creates the file on the first
     * getReadableDatabase or getWritableDatabase call, which runs onCreate.
     */
    Store(Context context) { super(context, "repo.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        // The composite key allows each id once per session and kind, so a movie and a series with
        // the same id are separate rows.
        db.execSQL("CREATE TABLE favorites(session TEXT, kind TEXT, id TEXT, json TEXT, PRIMARY KEY(session, kind, id))");
        db.execSQL("CREATE TABLE history(session TEXT, kind TEXT, id TEXT, json TEXT, position INTEGER, duration INTEGER, PRIMARY KEY(session, kind, id))");
        // catalog has no key because a list is only ever replaced as a whole; the index serves the
        // session-and-list lookups in cached and the deletes in cache.
        db.execSQL("CREATE TABLE catalog(session TEXT, list TEXT, json TEXT)");
        db.execSQL("CREATE INDEX catalog_list ON catalog(session, list)");
        db.execSQL("CREATE TABLE synced(session TEXT, kind TEXT, saved INTEGER, PRIMARY KEY(session, kind))");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) { }

    /** Records where playback is; a replaced row takes a new rowid, so it becomes the newest. */
    void progress(String session, Repository.Item item, long position, long duration) {
        ContentValues row = new ContentValues();
        row.put("session", session); row.put("kind", item.kind); row.put("id", item.id); row.put("json", item.json.toString());
        // Negative values are stored as 0, and a stored position of 0 is what history's
        // unfinishedOnly filter treats as never started.
        row.put("position", Math.max(0, position)); row.put("duration", Math.max(0, duration));
        // CONFLICT_REPLACE deletes the old row and inserts a new one, so the item from the latest
        // progress call sorts first in history.
        getWritableDatabase().insertWithOnConflict("history", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The saved position, or 0 when there is none or the item was watched to the end. */
    long position(String session, Repository.Item item) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT position, duration FROM history WHERE session=? AND kind=? AND id=?", new String[]{session, item.kind, item.id})) {
            // Resuming needs a row and a pair that Rules.completed rejects; for example, an
            // unfinished row at 600000 returns 600000, and anything else returns 0.
            return c.moveToFirst() && !Rules.completed(c.getLong(0), c.getLong(1)) ? c.getLong(0) : 0;
        }
    }

    /** Newest first; unfinishedOnly keeps started, not completed items that can resume (no live). */
    List<Repository.Item> history(String session, String kind, boolean unfinishedOnly) {
        List<Repository.Item> items = new ArrayList<>();
        // The kind clause and its bind argument are added under the same condition, so the
        // placeholders always match the argument array built below.
        String sql = "SELECT kind, json, position, duration FROM history WHERE session=?" + (kind == null ? "" : " AND kind=?") + " ORDER BY rowid DESC";
        try (Cursor c = getReadableDatabase().rawQuery(sql, kind == null ? new String[]{session} : new String[]{session, kind})) {
            while (c.moveToNext()) {
                long position = c.getLong(2), duration = c.getLong(3);
                // Live rows, rows never moved past 0 and completed rows are dropped before their
                // JSON is parsed.
                if (unfinishedOnly && (c.getString(0).equals("live") || position <= 0 || Rules.completed(position, duration))) continue;
                // A row whose stored JSON no longer parses is skipped, so one bad row does not
                // fail the whole list.
                try {
                    Repository.Item item = new Repository.Item(c.getString(0), new JSONObject(c.getString(1)));
                    item.position = position; item.duration = duration;
                    items.add(item);
                } catch (JSONException ignored) { }
            }
        }
        return items;
    }

    boolean favorite(String session, Repository.Item item) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM favorites WHERE session=? AND kind=? AND id=?", new String[]{session, item.kind, item.id})) {
            return c.moveToFirst();
        }
    }

    void toggleFavorite(String session, Repository.Item item) {
        SQLiteDatabase db = getWritableDatabase();
        // When a row was deleted the toggle is done; only when nothing matched is a row inserted,
        // so two calls in a row leave the table as it was.
        if (db.delete("favorites", "session=? AND kind=? AND id=?", new String[]{session, item.kind, item.id}) > 0) return;
        ContentValues row = new ContentValues();
        row.put("session", session); row.put("kind", item.kind); row.put("id", item.id); row.put("json", item.json.toString());
        db.insert("favorites", null, row);
    }

    Set<String> favoriteIds(String session, String kind) {
        Set<String> ids = new HashSet<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM favorites WHERE session=? AND kind=?", new String[]{session, kind})) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    /** A null kind clears the whole history of the session. */
    void clearHistory(String session, String kind) {
        if (kind == null) getWritableDatabase().delete("history", "session=?", new String[]{session});
        else getWritableDatabase().delete("history", "session=? AND kind=?", new String[]{session, kind});
    }

    void removeHistory(String session, Repository.Item item) {
        getWritableDatabase().delete("history", "session=? AND kind=? AND id=?", new String[]{session, item.kind, item.id});
    }

    /** Empties the catalog cache only; favourites and history stay. */
    void clearCache(String session) {
        SQLiteDatabase db = getWritableDatabase();
        // Removing synced along with catalog makes cachedAt return 0 for every kind of the session
        // afterwards.
        db.delete("catalog", "session=?", new String[]{session});
        db.delete("synced", "session=?", new String[]{session});
    }

    /** When the kind's catalog was cached (epoch ms), 0 when it is not. */
    long cachedAt(String session, String kind) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT saved FROM synced WHERE session=? AND kind=?", new String[]{session, kind})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** One cached list ("live", "live/categories"...) in its saved order. */
    List<JSONObject> cached(String session, String list) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        // Ordering by rowid gives insertion order, which cache makes the order of the source
        // array.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM catalog WHERE session=? AND list=? ORDER BY rowid", new String[]{session, list})) {
            while (c.moveToNext()) rows.add(new JSONObject(c.getString(0)));
        }
        return rows;
    }

    /** Replaces the kind's cached categories and streams (their objects, as sync reads them) in one transaction. */
    void cache(String session, String kind, JSONArray categories, JSONArray streams, long saved) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Each kind owns two lists, the kind plus "/categories" and the bare kind; for
            // example, kind "series" rewrites "series/categories" and "series".
            for (String list : new String[]{kind + "/categories", kind}) {
                db.delete("catalog", "session=? AND list=?", new String[]{session, list});
                JSONArray values = list.equals(kind) ? streams : categories;
                for (int i = 0; i < values.length(); i++) {
                    // Entries that are not JSON objects are never stored, so cached can parse
                    // every row with new JSONObject.
                    if (values.optJSONObject(i) == null) continue;
                    ContentValues row = new ContentValues();
                    row.put("session", session); row.put("list", list); row.put("json", String.valueOf(values.opt(i)));
                    db.insert("catalog", null, row);
                }
            }
            ContentValues row = new ContentValues();
            row.put("session", session); row.put("kind", kind); row.put("saved", saved);
            // The timestamp is written in the same transaction; if anything throws, endTransaction
            // runs without setTransactionSuccessful and rolls back the deletes too, keeping the
            // old lists and their saved time.
            db.insertWithOnConflict("synced", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
}
