package com.callavia.android.db.model;

import java.util.Objects;

/** A saved asset; two bookmarks are the same when their ids are. */
public class Bookmark {
    public String id;
    public String title;
    public String date;
    public String contentType;
    public boolean synced;
    public String previewUrl;
    public String mediaUrl;

    @Override
    public boolean equals(Object other) {
        // Only the id counts, so title, date and synced state play no part in list equality.
        return other instanceof Bookmark && Objects.equals(id, ((Bookmark) other).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: bookmarks with a null id all hash to 0 and equal each other.
        return Objects.hashCode(id);
    }
}
