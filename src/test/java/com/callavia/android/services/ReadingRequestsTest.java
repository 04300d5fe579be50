/*
 * Runs the read-only APIService calls against the local HTTPS server that ServiceTestBase starts,
 * and checks what each Reply received. The expected ids, titles and counts come from the data the
 * server loads from stubs/seed.json, so changing that file changes these expectations. Each call
 * is asynchronous: the test starts it, then await runs the main looper until the Reply has had a
 * callback.
 */
package com.callavia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callavia.android.db.Prefs;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class ReadingRequestsTest extends ServiceTestBase {
    @Test
    public void getArticleGivesTheArticleAndAnUnknownIdFails() throws Exception {
        Reply article = new Reply();
        APIService.getArticle("a3", article);
        assertEquals("Tigers win the final", await(article).object.getString("title"));

        Reply unknown = new Reply();
        // The server answers an id it can't find with a 404 error body, which reaches the
        // handler's onFailure; await still returns because failures count as calls.
        APIService.getArticle("zz", unknown);
        await(unknown);
        assertTrue(unknown.failed);
        assertEquals(404, unknown.status);
    }

    @Test
    public void searchGivesOnlyMatchingAssets() throws Exception {
        RequestParams params = new RequestParams();
        params.put("q", "storm");
        Reply reply = new Reply();
        APIService.search(params, reply);
        // The server keeps an asset when its title contains q, ignoring case, and lists matches in
        // the seed's order.
        assertEquals(List.of("a2", "v1"), ids(await(reply).object.getJSONArray("results")));
    }

    @Test
    public void forYouFeedUsesTheSavedSectionsForRecommended() throws Exception {
        // The sections are saved before the request because the "recommended" feed is expected to
        // read them from Prefs.
        Prefs.setForYouSections(List.of("sports", "business"));
        Reply recommended = new Reply();
        APIService.getForYouItem("recommended", 0, 10, recommended);
        assertEquals(List.of("a3", "a4", "c1"), ids(await(recommended).object.getJSONArray("results")));

        Reply section = new Reply();
        APIService.getForYouItem("weather", 1, 10, section);
        JSONObject answer = await(section).object;
        // total is 2 while only v1 comes back: the server counts every match in total but lists
        // only those past the requested offset.
        assertEquals(2, answer.getInt("total"));
        assertEquals(List.of("v1"), ids(answer.getJSONArray("results")));
    }

    @Test
    public void eEditionChainFromPublicationsToPdf() throws Exception {
        Reply publications = new Reply();
        APIService.getListPublications(publications);
        String pubId = await(publications).array.getJSONObject(0).getString("id");

        Reply editions = new Reply();
        APIService.getListEditions(pubId, editions);
        JSONObject edition = await(editions).array.getJSONObject(1);
        assertEquals("2026-12-02", edition.getString("date"));
        Reply unknown = new Reply();
        APIService.getListEditions("zz", unknown);
        // A publication id the server doesn't know makes the editions request fail.
        assertTrue(await(unknown).failed);

        Reply pages = new Reply();
        APIService.getPageList(edition.getString("id"), pages);
        List<String> pageIds = ids(await(pages).object.getJSONArray("pages"));
        assertEquals(List.of("e2p1", "e2p2"), pageIds);

        Reply page = new Reply();
        APIService.getPageData(pageIds.get(1), page);
        assertEquals(2, await(page).object.getInt("number"));
        assertEquals("e2", page.object.getString("edition_id"));

        Reply pdf = new Reply();
        APIService.getPDFData(edition.getString("uuid"), pdf);
        // Only the URL's ending is checked, because its host and port depend on the port this
        // run's server got.
        assertTrue(await(pdf).object.getString("pdf").endsWith("/" + edition.getString("uuid") + ".pdf"));
    }

    @Test
    public void publicProfileAndAuthorsAssets() throws Exception {
        Reply profile = new Reply();
        APIService.getUPublicUserInfo("u2", profile);
        assertEquals("Richard Roe", await(profile).object.getString("full_name"));

        Reply assets = new Reply();
        APIService.getAssetsForAuthor("u1", assets);
        assertFalse(await(assets).failed);
        // failed is checked first so that a missing object fails with a clear message rather than
        // a NullPointerException.
        assertEquals(List.of("a1", "a3", "c1"), ids(assets.object.getJSONArray("results")));
    }
}
