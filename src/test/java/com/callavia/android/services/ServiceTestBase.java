/*
 * Gives each service test a fresh local server and the helpers to wait for asynchronous answers.
 * Before each test a new WebServiceStub is started on a free localhost port and Prefs' base URL is
 * pointed at it, so the app's requests go there; after the test it is stopped. Answers reach
 * handlers through the main looper, which Robolectric runs only when told to, so tests call await,
 * which idles that looper in a loop. Reply keeps what the last callback gave it.
 */
package com.callavia.android.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callavia.android.db.Prefs;
import com.callavia.android.stubs.WebServiceStub;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs each test against a fresh web service stand-in that Prefs' base URL points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    protected WebServiceStub stub;

    @Before
    public void startStub() throws Exception {
        // A new server per test means bookmark lists and markers stored by one test can't leak
        // into the next.
        stub = new WebServiceStub();
        // The trailing slash keeps the same form as DEFAULT_BASE_URL.
        Prefs.setBaseUrl("https://localhost:" + stub.start() + "/");
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Runs the main looper, where the answers arrive, until done holds; 10 s at most. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            // The condition is checked before each idle, so one that already holds returns without
            // running the looper. After 10 seconds the assertion fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idle runs the callbacks already queued on the main looper, and the short sleep gives
            // the network threads time to queue more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static Reply await(Reply reply) throws InterruptedException {
        // Waits for the first callback of any kind, success or failure, so callers must check
        // failed themselves.
        await(() -> reply.calls > 0);
        return reply;
    }

    /**
     * Collects the "id" string of each object in order; an element that isn't an object or has no
     * id throws.
     */
    protected static List<String> ids(JSONArray items) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++)
            ids.add(items.getJSONObject(i).getString("id"));
        return ids;
    }

    /** What a screen's handler was given. */
    protected static class Reply extends JsonHttpResponseHandler {
        /**
         * calls counts every callback, while the other fields keep only the latest one's values.
         * SignedInRequestsTest checks calls to prove a handler ran just once.
         */
        int calls;
        int status;
        boolean failed;
        JSONObject object;
        JSONArray array;

        private void record(int statusCode, boolean failure, JSONObject json, JSONArray list) {
            calls++;
            status = statusCode;
            failed = failure;
            object = json;
            array = list;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            record(statusCode, false, response, null);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            record(statusCode, false, null, response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            record(statusCode, true, response, null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
            record(statusCode, true, null, response);
        }

        /**
         * Failures whose body is plain text land here, leaving both object and array null.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            record(statusCode, true, null, null);
        }
    }
}
