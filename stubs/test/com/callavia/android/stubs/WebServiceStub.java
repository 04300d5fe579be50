/*
 * Stand-in for the news site's web service (the tncms/webservice/v1 and tncms/eedition paths),
 * which can't be had here: a small HTTPS server on localhost, started in-process by the tests. It
 * answers from stubs/seed.json, the request and what earlier requests stored.
 */
package com.callavia.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStub {
    private final JSONObject seed;
    private final Map<String, Map<String, Set<String>>> lists = new HashMap<>();
    private final Map<String, Long> markers = new HashMap<>();
    private HttpsServer server;

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public WebServiceStub() throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
    }

    /** Starts on a free port of localhost and returns it. */
    public int start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/tncms/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic "))
                throw new Failure(401, "credentials required");
            String path = exchange.getRequestURI().getPath()
                    .replaceFirst("^/tncms/(webservice/v1/)?", "").replaceFirst("/$", "");
            byte[] form = exchange.getRequestBody().readAllBytes();
            body = answer(path, params(exchange.getRequestURI().getRawQuery() + "&" + new String(form, StandardCharsets.UTF_8)));
        } catch (Failure failure) {
            status = failure.status;
            body = new JSONObject(Map.of("status", "error", "message", failure.getMessage()));
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = new JSONObject(Map.of("status", "error", "message", String.valueOf(e)));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0)
                params.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private Object answer(String path, Map<String, String> params) throws Failure, JSONException {
        switch (path) {
            case "editorial/get":
                return asset(params.get("id"));
            case "editorial/search":
                return search(params);
            case "eedition/list_publications": {
                JSONArray publications = new JSONArray();
                for (JSONObject publication : each(seed.getJSONArray("publications")))
                    publications.put(new JSONObject(publication, new String[]{"id", "title"}));
                return publications;
            }
            case "eedition/list_editions": {
                JSONObject publication = find(seed.getJSONArray("publications"), "id", params.get("pub_id"));
                JSONArray editions = new JSONArray();
                for (JSONObject edition : each(publication.getJSONArray("editions")))
                    editions.put(new JSONObject(edition, new String[]{"id", "uuid", "date"}));
                return editions;
            }
            case "eedition/list_pages": {
                JSONObject edition = find(editions(), "id", params.get("edition_id"));
                return new JSONObject(edition, new String[]{"id", "date", "pages"});
            }
            case "eedition/get_page":
                for (JSONObject edition : each(editions()))
                    for (JSONObject page : each(edition.getJSONArray("pages")))
                        if (page.getString("id").equals(params.get("page_id")))
                            return new JSONObject(page, new String[]{"id", "number"})
                                    .put("edition_id", edition.getString("id"))
                                    .put("image_url", pageUrl(page.getString("id") + ".jpg"));
                throw new Failure(404, "no page " + params.get("page_id"));
            case "eedition/mergepdf": {
                JSONObject edition = find(editions(), "uuid", params.get("uuid"));
                return new JSONObject(edition, new String[]{"id", "uuid"})
                        .put("pdf", pageUrl(edition.getString("uuid") + ".pdf"));
            }
            case "user/get_public_profile":
                return find(seed.getJSONArray("users"), "id", params.get("user"));
            case "video/set_marker": {
                String key = token(params) + " " + asset(params.get("asset_id")).getString("id");
                markers.put(key, Long.parseLong(params.get("seconds")));
                return new JSONObject().put("asset_id", params.get("asset_id")).put("seconds", markers.get(key));
            }
            case "assetlist/add_asset":
            case "assetlist/remove_asset": {
                String id = asset(params.get("asset")).getString("id");
                Map<String, Set<String>> mine = lists(params);
                String list = params.get("list");
                if (path.endsWith("add_asset"))
                    mine.computeIfAbsent(list, name -> new LinkedHashSet<>()).add(id);
                else if (mine.containsKey(list))
                    mine.get(list).remove(id);
                return new JSONObject().put("list", list).put("assets", new JSONArray(mine.getOrDefault(list, Set.of())));
            }
            case "assetlist/get_lists":
                return new JSONObject().put("results", new JSONArray(lists(params).keySet()));
            case "assetlist/get_assets": {
                JSONArray results = new JSONArray();
                for (String id : lists(params).getOrDefault(params.get("list"), Set.of()))
                    results.put(new JSONObject(asset(id),
                            new String[]{"id", "title", "start_time", "type", "preview_url", "media"}));
                return new JSONObject().put("results", results);
            }
            default:
                throw new Failure(404, "no such path " + path);
        }
    }

    /** The asset ids in one of that user's lists on the server. */
    public synchronized Set<String> listAssets(String authToken, String list) {
        return new LinkedHashSet<>(lists.getOrDefault(authToken, Map.of()).getOrDefault(list, Set.of()));
    }

    private Map<String, Set<String>> lists(Map<String, String> params) throws Failure {
        return lists.computeIfAbsent(token(params), token -> new LinkedHashMap<>());
    }

    private static String token(Map<String, String> params) throws Failure {
        String token = params.get("authtoken");
        if (token == null || token.isEmpty())
            throw new Failure(403, "authtoken required");
        return token;
    }

    private JSONObject asset(String id) throws Failure, JSONException {
        return find(seed.getJSONArray("assets"), "id", id);
    }

    private String pageUrl(String file) {
        return "https://localhost:" + server.getAddress().getPort() + "/tncms/eedition/files/" + file;
    }

    /** Assets whose title holds q, in one of the sections c[], by author a, of a type in t; l at offset o. */
    private JSONObject search(Map<String, String> params) throws JSONException {
        String text = params.getOrDefault("q", "").toLowerCase();
        String sections = params.getOrDefault("c[]", "");
        String author = params.get("a");
        String types = params.get("t");
        int offset = Integer.parseInt(params.getOrDefault("o", "0"));
        int limit = Integer.parseInt(params.getOrDefault("l", String.valueOf(Integer.MAX_VALUE)));
        JSONArray results = new JSONArray();
        int total = 0;
        for (JSONObject asset : each(seed.getJSONArray("assets"))) {
            if (!asset.getString("title").toLowerCase().contains(text)
                    || !sections.isEmpty() && Arrays.stream(sections.split(","))
                            .noneMatch(section -> holds(asset.optJSONArray("sections"), section))
                    || author != null && !holds(asset.optJSONArray("authors"), author)
                    || types != null && !Arrays.asList(types.split(",")).contains(asset.getString("type")))
                continue;
            if (total++ >= offset && results.length() < limit)
                results.put(asset);
        }
        return new JSONObject().put("total", total).put("results", results);
    }

    private JSONArray editions() throws JSONException {
        JSONArray editions = new JSONArray();
        for (JSONObject publication : each(seed.getJSONArray("publications")))
            for (JSONObject edition : each(publication.getJSONArray("editions")))
                editions.put(edition);
        return editions;
    }

    private static boolean holds(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++)
            if (values.optString(i).equals(value))
                return true;
        return false;
    }

    private static JSONObject find(JSONArray items, String key, String value) throws Failure, JSONException {
        for (JSONObject item : each(items))
            if (item.getString(key).equals(value))
                return item;
        throw new Failure(404, "no " + key + " " + value);
    }

    private static Iterable<JSONObject> each(JSONArray items) throws JSONException {
        JSONObject[] objects = new JSONObject[items.length()];
        for (int i = 0; i < objects.length; i++)
            objects[i] = items.getJSONObject(i);
        return Arrays.asList(objects);
    }
}
