/*
 * Checks the calls made for a signed-in user, reading what the server stored through
 * stub.listAssets. The token set with UserProfile.setAuthToken is expected to reach the server,
 * which keeps bookmark lists and video markers per token, so token-1 and token-2 see separate
 * lists. Bookmark saves with tellServer true send their requests without a handler, so these tests
 * wait on database or server state instead of on a Reply.
 */
package com.callavia.android.services;

import static com.callavia.android.sections.DbUtilTest.bookmark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.user.UserProfile;

import org.junit.Test;

import java.util.List;
import java.util.Set;

public class SignedInRequestsTest extends ServiceTestBase {
    @Test
    public void setVideoMarkerStoresThePosition() throws Exception {
        UserProfile.setAuthToken("token-1");
        Reply reply = new Reply();
        APIService.setVideoMarker("v1", 42, reply);
        assertFalse(await(reply).failed);
        // The server answers with the seconds it stored for this token and asset, so 42 shows the
        // position was kept.
        assertEquals(42, reply.object.getLong("seconds"));
    }

    @Test
    public void savedBookmarksLandInTheUsersListsAndBecomeSynced() throws Exception {
        UserProfile.setAuthToken("token-1");
        DbUtil.saveBookmark(bookmark("a1", "article", false), true);
        DbUtil.saveBookmark(bookmark("v1", "video", false), true);
        // Both rows were saved unsynced, so an empty unsynced list means both adds were accepted.
        // The assertions below then show that an article goes to the "articles" list and a video
        // to "videos".
        await(() -> DbUtil.getUnsyncedBookmarks().isEmpty());
        assertEquals(Set.of("a1"), stub.listAssets("token-1", "articles"));
        assertEquals(Set.of("v1"), stub.listAssets("token-1", "videos"));
    }

    @Test
    public void deletedBookmarkLeavesTheServersList() throws Exception {
        UserProfile.setAuthToken("token-1");
        Bookmark article = bookmark("a1", "article", false);
        DbUtil.saveBookmark(article, true);
        // The delete waits for the add to land first; otherwise the removal could reach the server
        // before the asset is in the list.
        await(() -> !stub.listAssets("token-1", "articles").isEmpty());
        DbUtil.deleteBookmark(article, true);
        assertFalse(DbUtil.isBookmarked("a1"));
        // The local row is already gone, but the server's removal arrives later, so it is awaited.
        await(() -> stub.listAssets("token-1", "articles").isEmpty());
    }

    @Test
    public void updateBookmarksUploadsThenMatchesTheServer() throws Exception {
        // Signed out, saves with tellServer true still store their rows, forced unsynced even
        // though the objects said true. a4, saved with tellServer false, keeps synced true and so
        // is left out of the list checked below.
        UserProfile.setAuthToken(null);
        DbUtil.saveBookmark(bookmark("a2", "article", true), true);
        DbUtil.saveBookmark(bookmark("a4", "article", true), false);
        DbUtil.saveBookmark(bookmark("gone", "article", true), true);
        List<Bookmark> failing = List.of(bookmark("gone", "article", false));
        assertEquals(List.of(bookmark("a2", "article", false), failing.get(0)), DbUtil.getUnsyncedBookmarks());

        UserProfile.setAuthToken("token-2");
        Reply added = new Reply();
        // v1 is put on the server's list directly, with no local row, so updateBookmarks has
        // something to bring down from the server.
        APIService.addBookmark(bookmark("v1", "video", true), added);
        await(added);

        Reply reply = new Reply();
        APIService.updateBookmarks(reply);
        await(reply);
        // The extra sleep and idle let any late callbacks arrive, so a second call to the handler
        // would show in calls.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reply.calls);
        // a2 is uploaded, while "gone" is expected to be refused and so stays unsynced.
        assertEquals(Set.of("a2"), stub.listAssets("token-2", "articles"));
        List<Bookmark> local = DbUtil.getBookmarks();
        assertEquals(List.of(bookmark("a2", "article", true), failing.get(0), bookmark("v1", "video", true)), local);
        // v1's media URL comes from the server's copy, since the test never set one locally.
        assertEquals("https://media.local/v1.mp4", local.get(2).mediaUrl);
        assertEquals(failing, DbUtil.getUnsyncedBookmarks());
    }
}
