/*
 * Builds and sends the app's requests to the site's web service. Each method composes an HTTPS URL
 * that carries the key and secret as user info, adds query or form parameters, and hands the
 * response to a caller-supplied JSON handler. Most wrappers report failures to Crashlytics before
 * passing them on. The bookmark methods keep the local database and the server lists in step:
 * updateBookmarks uploads unsynced local bookmarks, then loadBookmarks fetches every server list
 * through loadBookmarksLists and merges the result. A static counter, itemsLoading, is shared
 * across these steps so the code knows when every pending request has reported back.
 */
package com.callavia.android.services;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.user.UserProfile;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIService {
    // web service credentials, sent as user info in the request URL
    private static final String siteApiKey = "YOUR_SITE_API_KEY";
    private static final String apiSecret = "YOUR_API_SECRET";

    /**
     * A new client is made on each call, so the version header and user agent are set again for
     * every request and no client state is shared between requests.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("X-Callavia-Now-API-Version", "3.0");
        client.setUserAgent(String.format("BLOXNX/%s (%s); Android)", "9.13.3", "com.cumberlink.news"));
        return client;
    }

    /**
     * Fetches one editorial asset by id; the id is appended without encoding, app_content=true is
     * always added, and the response goes straight to the handler with no Crashlytics reporting.
     */
    public static void getArticle(String articleID, JsonHttpResponseHandler responseHandler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";

        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/get?id=" + articleID+ "&app_content=true";
        // Logs only the part after '@', so the key and secret in the user info are kept out of the
        // log.
        Log.i("URL-->", url.substring(url.indexOf('@') + 1));
        getClient().get(url, null, responseHandler);
    }

    /**
     * Writes l=25 and nsa=eedition into the caller's own RequestParams object, so these keys
     * replace any value the caller set and the object stays changed after the call.
     */
    public static void search(RequestParams parameters, JsonHttpResponseHandler responseHandler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search";
        parameters.put("l", "25");

        parameters.put("nsa","eedition");
        getClient().get(url, parameters, responseHandler);
    }

    /**
     * Requests one page of search results for a section, with offset sent as o and limit as l. For
     * "recommended" in any case, the section becomes the saved For You sections joined by commas
     * (news and sports give "news,sports"), and recommend=true is added.
     */
    public static void getForYouItem(String title, int offset, int limit, JsonHttpResponseHandler responseHandler) {
        String strSection = title;
        if (strSection.equalsIgnoreCase("recommended")) {
            StringBuilder builder = new StringBuilder();
            // add comma to separate sections
            for (String interest : Prefs.getForYouSections()) {
                builder.append(interest);
                builder.append(",");
            }
            strSection = builder.toString();

            // if ends with comma remove
            if (strSection.endsWith(","))
                strSection = strSection.substring(0, strSection.length() - 1);
        }

        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";

        RequestParams parameters = new RequestParams();
        parameters.put("c[]", strSection);
        parameters.put("l", limit);
        parameters.put("o", offset);
        // The "recommended" feed also asks the service for recommendations.
        if (title.equalsIgnoreCase("recommended"))
            parameters.put("recommend", "true");
        // The type filter is the same for every section: articles, videos and collections.
        parameters.put("t","article,video,collection");
        getClient().get(url, parameters, responseHandler);
    }

    public static void getListPublications(JsonHttpResponseHandler responseHandler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_publications/?app=true";

        // Only a success whose body is a JSON array is passed to the caller; a failure with a JSON
        // object body is recorded and then forwarded.
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }
        });
    }

    /**
     * Every '&' and space is removed from pubId before it goes into the query string, so "12 a&b"
     * is sent as "12ab". Failures with either an array or an object body are recorded to
     * Crashlytics and forwarded.
     */
    public static void getListEditions(String pubId, JsonHttpResponseHandler responseHandler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_editions/?pub_id="
                + pubId.replace("&", "").replace(" ","");

        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }
        });
    }


    /**
     * Posts the playback position of a video in seconds, together with the signed-in user's auth
     * token; the response goes straight to the handler.
     */
    public static void setVideoMarker(String videoId, long seconds, JsonHttpResponseHandler responseHandler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/set_marker/";

        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("asset_id", videoId);
        params.put("seconds", seconds);

        getClient().post(url, params, responseHandler);
    }

    /**
     * Wraps the handler so that an object success is passed on and an object failure is recorded
     * before it is forwarded; editionId is appended without encoding.
     */
    public static void getPageList(String editionId, JsonHttpResponseHandler responseHandler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_pages/?edition_id=" + editionId;

        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }
        });
    }


    /**
     * Uses the same wrapping as getPageList, keyed by page id.
     */
    public static void getPageData(String pageId, JsonHttpResponseHandler responseHandler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/get_page/?page_id=" + pageId;

        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }
        });
    }

    /**
     * Uses the same wrapping, but the path lies under tncms/eedition instead of the versioned
     * webservice path; uuid is appended as is.
     */
    public static void getPDFData(String uuid, JsonHttpResponseHandler responseHandler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/eedition/mergepdf/?uuid=" + uuid;

        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }
        });
    }

    // bookmarks

    public static void addBookmark(Bookmark bookmark, JsonHttpResponseHandler handler) {
        // Signed-out users are skipped without any request, and the handler is not called.
        if (!UserProfile.isLoggedIn())
            return;

        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/add_asset/";

        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());

        String strList;

        // The list name comes from the content type: "html" stays "html" and any other type gets
        // an "s", so "article" becomes "articles".
        if (bookmark.contentType.equals("html"))
            strList = "html";
        else
            strList = bookmark.contentType + "s";

        params.put("list", strList);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The local row is marked synced only after the server accepts it, so a failed
                // upload stays unsynced and is retried by the next updateBookmarks.
                DbUtil.setBookmarkSynced(bookmark);

                Log.d("Bookmark Saved", bookmark.id);

                if (handler != null)
                    handler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The failure is recorded before the optional handler hears of it, so it is logged
                // even when no handler is given.
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();

                if (handler != null)
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Mirrors addBookmark with the remove endpoint and the same list-name rule, but takes no
     * handler: the outcome is only logged or recorded, and the local database is not changed here.
     */
    public static void removeBookmark(Bookmark bookmark) {
        if (!UserProfile.isLoggedIn())
            return;

        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/remove_asset/";

        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());

        String strList;

        if (bookmark.contentType.equals("html"))
            strList = "html";
        else
            strList = bookmark.contentType + "s";

        params.put("list", strList);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Bookmark Removed", bookmark.id);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Receives the parsed bookmarks of one list, or null when fetching or parsing that list
     * failed.
     */
    private interface BookmarkReceiver {
        void onReceived(List<Bookmark> bookmarks);
    }

    /**
     * Pending-request counter shared by updateBookmarks and loadBookmarks. It first counts the
     * uploads still outstanding, then is reset to the number of lists being fetched.
     */
    private static int itemsLoading;

    /**
     * Uploads first, then downloads. Every unsynced bookmark is posted, and loadBookmarks runs
     * only when the last upload reports back, whether it succeeded or failed, so the server lists
     * already hold what was just added. With nothing to upload it loads at once; when signed out
     * it returns without calling the handler.
     */
    public static void updateBookmarks(JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn())
            return;

        List<Bookmark> bookmarks = DbUtil.getUnsyncedBookmarks();

        if (bookmarks.isEmpty())
            loadBookmarks(handler);
        else {
            // With 3 unsynced bookmarks this is set to 3; each callback decrements it, and the
            // third brings it to 0 and starts the download.
            itemsLoading = bookmarks.size();

            for (Bookmark bookmark : bookmarks)
                addBookmark(bookmark, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        itemsLoading--;

                        if (itemsLoading == 0)
                            loadBookmarks(handler);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // A failed upload still counts down, so one bad bookmark does not stop the
                        // download.
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        itemsLoading--;

                        if (itemsLoading == 0)
                            loadBookmarks(handler);
                    }
                });
        }
    }

    /**
     * Reads the user's list names from results, asks for each list's assets, and waits for every
     * answer before merging into the local database. The handler hears success once: after the
     * merge, or at once when there are no lists.
     */
    private static void loadBookmarks(JsonHttpResponseHandler handler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_lists";

        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_lists", response.toString());

                try {
                    JSONArray array = response.getJSONArray("results");

                    // Reset here to the list count; two lists give 2, and the merge waits until
                    // both callbacks have decremented it.
                    itemsLoading = array.length();

                    List<Bookmark> receivedBookmarks = new ArrayList<>();
                    // Held in a one-element array so the lambda can set it. A single failed list
                    // turns off the deletion pass, because a bookmark missing from the results may
                    // belong to the list that failed.
                    boolean[] fetchFailed = {false};

                    for (int i = 0; i < itemsLoading; ++i)
                        loadBookmarksLists(array.getString(i), bookmarks -> {
                            --itemsLoading;

                            // A null result sets the flag but still counts toward zero.
                            if (bookmarks == null)
                                fetchFailed[0] = true;
                            else
                                receivedBookmarks.addAll(bookmarks);

                            // The merge runs only after the last list reports back; failed or
                            // unparsable lists report null, so the count still reaches zero.
                            if (itemsLoading == 0) {
                                // Server bookmarks are inserted when new and updated when a row
                                // with the same id already exists.
                                for (Bookmark bookmark : receivedBookmarks) {
                                    if (!DbUtil.isBookmarked(bookmark.id))
                                        DbUtil.saveBookmark(bookmark, false);
                                    else
                                        DbUtil.updateBookmark(bookmark);
                                }

                                // Read again after the merge so the loop below sees the rows just
                                // inserted or updated.
                                List<Bookmark> existingBookmarks = DbUtil.getBookmarks();

                                // A local bookmark still unsynced here failed to upload: it is
                                // marked synced only when the server has it, and kept otherwise.
                                for (Bookmark bookmark : existingBookmarks) {
                                    if (!bookmark.synced && receivedBookmarks.contains(bookmark))
                                        DbUtil.setBookmarkSynced(bookmark);

                                    // Removal relies on Bookmark.equals (same id): any synced
                                    // local bookmark not returned by the server is deleted locally,
                                    // unless a list fetch failed.
                                    if (bookmark.synced && !fetchFailed[0] && !receivedBookmarks.contains(bookmark))
                                        DbUtil.deleteBookmark(bookmark, false);
                                }

                                // The handler receives the get_lists response, not the merged
                                // bookmarks.
                                if (handler != null)
                                    handler.onSuccess(statusCode, headers, response);
                            }
                        });

                    // With no lists there is nothing to wait for.
                    if (array.length() == 0 && handler != null)
                        handler.onSuccess(statusCode, headers, response);
                } catch (Exception e) {
                    // A missing or malformed results array, or a list entry that cannot be read as
                    // a string, ends up here, and the handler gets the exception as a failure.
                    e.printStackTrace();
                    if (handler != null)
                        handler.onFailure(statusCode, headers, e, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                if (handler != null)
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Fetches one list's assets and turns each into a Bookmark marked synced. Id, title,
     * start_time and type are required, so one entry missing any of them makes the whole list
     * report null.
     */
    private static void loadBookmarksLists(String list, BookmarkReceiver receiver) {
        if (!UserProfile.isLoggedIn())
            return;

        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_assets";

        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("list", list);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_assets", response.toString());

                try {
                    JSONArray array = response.getJSONArray("results");

                    List<Bookmark> bookmarks = new ArrayList<>();

                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject object = array.getJSONObject(i);

                        Bookmark bookmark = new Bookmark();

                        bookmark.id = object.getString("id");
                        bookmark.title = object.getString("title");
                        bookmark.date = object.getString("start_time");
                        bookmark.contentType = object.getString("type");
                        bookmark.synced = true;

                        // preview_url and media.url are optional; when either is absent or JSON
                        // null, the field is left unset.
                        if (!object.isNull("preview_url"))
                            bookmark.previewUrl = object.getString("preview_url");

                        if (!object.isNull("media")) {
                            JSONObject media = object.getJSONObject("media");

                            if (!media.isNull("url"))
                                bookmark.mediaUrl = media.getString("url");
                        }

                        bookmarks.add(bookmark);
                    }

                    // Called once per list, after every entry has parsed, so the caller never
                    // receives a partial list.
                    receiver.onReceived(bookmarks);
                } catch (Exception e) {
                    // A parse failure still calls the receiver, with null, so that the
                    // caller's counter is decremented and the merge is not blocked.
                    receiver.onReceived(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                // Same as the parse failure path: report null so the countdown in
                // loadBookmarks still completes.
                receiver.onReceived(null);
            }
        });
    }

    /**
     * Posts a user id to the public profile endpoint; no auth token is sent, and the response goes
     * straight to the handler.
     */
    public static void getUPublicUserInfo(String userId, JsonHttpResponseHandler handler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get_public_profile";

        RequestParams params = new RequestParams();
        params.put("user", userId);
        getClient().post(url, params, handler);
    }


    /**
     * Searches editorial content by author id with l fixed at 8, so at most eight results are
     * asked for.
     */
    public static void getAssetsForAuthor(String authorId, JsonHttpResponseHandler responseHandler) {
        String url = "https://" + siteApiKey + ":" + apiSecret + "@";
        url += Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";

        RequestParams parameters = new RequestParams();
        parameters.put("a", authorId);
        parameters.put("l", 8);
        getClient().get(url, parameters, responseHandler);
    }
}
