/*
 * Checks the bookmark store under Robolectric, which builds the manifest's application.
 * CallaviaApplication's onCreate has therefore already initialised Prefs and DbUtil before the
 * test body runs. Every call passes tellServer false, so no request is sent and each synced flag
 * stays as the test gave it.
 */
package com.callavia.android.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callavia.android.CallaviaApplication;
import com.callavia.android.db.model.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbUtilTest {
    /**
     * Bookmark equality uses only id, so assertions that compare these objects check ids and
     * order, not titles or dates. SignedInRequestsTest also imports this helper.
     */
    public static Bookmark bookmark(String id, String type, boolean synced) {
        Bookmark bookmark = new Bookmark();
        bookmark.id = id;
        bookmark.title = "Title " + id;
        bookmark.date = "2026-12-01";
        bookmark.contentType = type;
        bookmark.synced = synced;
        return bookmark;
    }

    @Test
    public void storesBookmarksThroughTheManifestsApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CallaviaApplication);

        DbUtil.saveBookmark(bookmark("a1", "article", true), false);
        Bookmark video = bookmark("v1", "video", false);
        video.mediaUrl = "https://media/v1.mp4";
        DbUtil.saveBookmark(video, false);

        assertTrue(DbUtil.isBookmarked("v1"));
        assertFalse(DbUtil.isBookmarked("x9"));
        List<Bookmark> unsynced = DbUtil.getUnsyncedBookmarks();
        // Only v1 was saved with synced false; a1 keeps its true because tellServer is false.
        assertEquals(List.of(video), unsynced);
        assertEquals("https://media/v1.mp4", unsynced.get(0).mediaUrl);

        DbUtil.setBookmarkSynced(video);
        assertTrue(DbUtil.getUnsyncedBookmarks().isEmpty());

        video.title = "Renamed";
        DbUtil.updateBookmark(video);
        // Index 1 is v1 because query orders by rowid and v1 was inserted second.
        assertEquals("Renamed", DbUtil.getBookmarks().get(1).title);

        DbUtil.deleteBookmark(video, false);
        // Equal lists here mean only a1 remains, since equality compares ids alone.
        assertEquals(List.of(bookmark("a1", "article", true)), DbUtil.getBookmarks());
    }
}
