/*
 * Stores bookmarks in a SQLite table and can also pass each change to the server through
 * APIService. The Application's onCreate calls init, which must run before any other method. Every
 * read goes through query, which returns rows in rowid order, and every whole-row write goes
 * through values. With tellServer true, saveBookmark first marks the row unsynced and then sends
 * it; the stored flag only becomes 1 again through setBookmarkSynced or a write whose object has
 * synced true. getUnsyncedBookmarks lists the rows still at 0.
 */
package com.callavia.android.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavia.android.db.model.Bookmark;
import com.callavia.android.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * The local bookmark store. With tellServer true, saving and deleting also send the change to
 * the signed-in user's lists on the server; a bookmark saved that way stays unsynced until the
 * server accepts it.
 */
public class DbUtil {
    private static final String TABLE = "bookmarks";

    private static SQLiteOpenHelper helper;

    public static void init(Context context) {
        // Raising this version runs onUpgrade, which here leaves the existing table as it is. A
        // schema change therefore also needs upgrade steps there.
        helper = new SQLiteOpenHelper(context, "callavia.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because id is the primary key, there is at most one row per asset id. synced is
                // NOT NULL, which is why values always writes 1 or 0.
                db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, date TEXT,"
                        + " content_type TEXT, synced INTEGER NOT NULL, preview_url TEXT, media_url TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static List<Bookmark> getBookmarks() {
        return query(null, null);
    }

    public static List<Bookmark> getUnsyncedBookmarks() {
        // The column's INTEGER affinity makes the text argument "0" compare as the number 0, so
        // this matches every row written with synced false.
        return query("synced = ?", new String[]{"0"});
    }

    public static boolean isBookmarked(String id) {
        return !query("id = ?", new String[]{id}).isEmpty();
    }

    /**
     * The flag is forced to false on the caller's object as well as in the row. CONFLICT_REPLACE
     * means that saving an id already present replaces the whole row with this object's fields.
     */
    public static void saveBookmark(Bookmark bookmark, boolean tellServer) {
        if (tellServer)
            bookmark.synced = false;
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values(bookmark),
                SQLiteDatabase.CONFLICT_REPLACE);
        if (tellServer)
            APIService.addBookmark(bookmark, null);
    }

    public static void updateBookmark(Bookmark bookmark) {
        // Rewrites every column from the object, synced included. Unlike saveBookmark, an id with
        // no row changes nothing and inserts nothing.
        helper.getWritableDatabase().update(TABLE, values(bookmark), "id = ?", new String[]{bookmark.id});
    }

    public static void setBookmarkSynced(Bookmark bookmark) {
        bookmark.synced = true;
        // Only the synced column is written, so other fields changed on the object stay unsaved.
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{bookmark.id});
    }

    public static void deleteBookmark(Bookmark bookmark, boolean tellServer) {
        // The local row is removed before the server is told, so isBookmarked is false at once.
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{bookmark.id});
        if (tellServer)
            APIService.removeBookmark(bookmark);
    }

    private static ContentValues values(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("id", bookmark.id);
        values.put("title", bookmark.title);
        values.put("date", bookmark.date);
        values.put("content_type", bookmark.contentType);
        values.put("synced", bookmark.synced ? 1 : 0);
        values.put("preview_url", bookmark.previewUrl);
        values.put("media_url", bookmark.mediaUrl);
        return values;
    }

    /**
     * A null selection returns every row. Ordering by rowid gives insertion order, which
     * DbUtilTest relies on when it reads index 1. getColumnIndexOrThrow throws if a column is
     * missing, and try-with-resources closes the cursor.
     */
    private static List<Bookmark> query(String selection, String[] args) {
        List<Bookmark> bookmarks = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args,
                null, null, "rowid")) {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                bookmark.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                bookmark.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                bookmark.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                bookmark.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
                // Any stored value other than 1 reads as false.
                bookmark.synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1;
                bookmark.previewUrl = cursor.getString(cursor.getColumnIndexOrThrow("preview_url"));
                bookmark.mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }
}
