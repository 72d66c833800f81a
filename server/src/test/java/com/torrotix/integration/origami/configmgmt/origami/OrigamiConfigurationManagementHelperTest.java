/*
 * Starts a local HTTP server that answers POST requests for bookmark paths with JSON maps of file
 * attributes, and compares bookmarks through the helper pointed at it. The result is a tree of
 * entries, each with a name, a varianceType, attributes and children; one root entry holds /, /etc
 * and /etc/app below it for the files of V1 and V2. The tests check that changed, added, removed
 * and unchanged files and attributes carry CHANGED, ADDED, REMOVED or NONE, and that the
 * latest-bookmark comparison passes over a bookmark whose date cannot be read.
 */
package com.torrotix.integration.origami.configmgmt.origami;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two bookmarks of one system, served by a small HTTP server, are compared through the helper;
 * every file and attribute of the merged tree carries its variance type.
 */
public class OrigamiConfigurationManagementHelperTest {
    /**
     * Keys are file paths prefixed with a:file:, each mapped to that file's attributes.
     */
    private static final String V1 = "{'a:file:/etc/app/keep.conf': {'md5': 'k1'},"
        + " 'a:file:/etc/app/change.conf': {'md5': 'c1', 'mode': '644'},"
        + " 'a:file:/etc/app/gone.conf': {'md5': 'g1'}}";
    /**
     * Against V1, keep.conf is the same, change.conf differs only in md5 (c1 to c2), gone.conf is
     * dropped and new.conf is added.
     */
    private static final String V2 = "{'a:file:/etc/app/keep.conf': {'md5': 'k1'},"
        + " 'a:file:/etc/app/change.conf': {'md5': 'c2', 'mode': '644'},"
        + " 'a:file:/etc/app/new.conf': {'md5': 'n1'}}";

    /**
     * Request path to body, read by answer; a test may replace an entry before calling the helper.
     */
    private final Map<String, String> bookmarks = new HashMap<String, String>();
    private HttpServer server;
    private OrigamiConfigurationManagementHelper helper;

    @Before
    public void startServer() throws IOException {
        bookmarks.put("/system/sys/features/bookmark/v1", V1);
        bookmarks.put("/system/sys/features/bookmark/v2", V2);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path reaches answer unless a later context with a longer matching path takes the
        // request.
        server.createContext("/", this::answer);
        server.start();
        // The helper gets the server's base URL with the port chosen at bind.
        helper = new OrigamiConfigurationManagementHelper("http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String bookmark = bookmarks.get(exchange.getRequestURI().getPath());
        // String.valueOf turns a missing bookmark into the text null, so a 404 still has a body of
        // known length.
        byte[] body = String.valueOf(bookmark).getBytes(StandardCharsets.UTF_8);
        // Only a POST to a known path gets 200; any other request gets 404, so the test passes
        // only if the helper posts.
        boolean found = bookmark != null && exchange.getRequestMethod().equals("POST");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void changedAddedRemovedAndUnchangedFilesAreMarked() throws Exception {
        // Compares bookmark v1 with v2, both of system sys.
        JSONArray result = helper.getFingerprintDiffFromConfigManagementServer("sys", "v1", "sys", "v2");
        assertEquals(1, result.length());
        JSONObject app = result.getJSONObject(0);
        assertEquals("CHANGED", app.getString("varianceType"));
        // Walks down the folder entries; each holds the changed file below it, so each is CHANGED.
        for (String name : new String[] {"/", "/etc", "/etc/app"}) {
            app = child(app, name);
            assertEquals("CHANGED", app.getString("varianceType"));
        }
        // /etc/app holds all four files of both bookmarks: keep, change, gone and new.
        assertEquals(4, app.getJSONArray("children").length());

        JSONObject change = child(app, "/etc/app/change.conf");
        assertEquals("CHANGED", change.getString("varianceType"));
        assertEquals("CHANGED", attribute(change, "md5").getString("varianceType"));
        // The changed attribute carries the value from the second bookmark, c2 rather than c1.
        assertEquals("c2", attribute(change, "md5").getString("value"));
        // mode is 644 in both, so it stays NONE although its file changed.
        assertEquals("NONE", attribute(change, "mode").getString("varianceType"));
        assertMarked(child(app, "/etc/app/keep.conf"), "NONE");
        assertMarked(child(app, "/etc/app/gone.conf"), "REMOVED");
        assertMarked(child(app, "/etc/app/new.conf"), "ADDED");
    }

    @Test
    public void identicalBookmarksAreMarkedNone() throws Exception {
        // v2 now serves the same map as v1, so no entry differs.
        bookmarks.put("/system/sys/features/bookmark/v2", V1);
        JSONArray result = helper.getFingerprintDiffFromConfigManagementServer("sys", "v1", "sys", "v2");
        assertEquals(1, result.length());
        // assertMarked walks the whole tree, so every entry and attribute must be NONE.
        assertMarked(result.getJSONObject(0), "NONE");
    }

    @Test
    public void latestBookmarksAreComparedWhenOneBookmarkDateCannotBeRead() throws Exception {
        // v3's date has no fraction digits, so it cannot be read; the latest readable one is v2.
        final byte[] list = ("{'bookmarks': {'v1': '2011-09-22T10:58:35.586123-04:00',"
            + " 'v2': '2011-09-23T10:58:35.586123-04:00', 'v3': '2011-09-24T10:58:35-04:00'}}")
            .getBytes(StandardCharsets.UTF_8);
        // The bookmark list of sys is served under its own longer path, which takes those requests
        // from the catch-all context.
        server.createContext("/system/sys/bookmark", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(list);
            }
        });
        // Compares v2 with the latest readable bookmark of sys, which is v2 itself, so the whole
        // tree is NONE.
        JSONArray result = helper.getFingerprintDiffFromConfigManagementServerForV2("sys", "sys", "v2");
        assertEquals(1, result.length());
        assertMarked(result.getJSONObject(0), "NONE");
    }

    /** Asserts the type on the entry, its attributes and its whole subtree. */
    private void assertMarked(JSONObject entry, String varianceType) throws JSONException {
        // The entry's name is the message, so a failure says which entry had the wrong type.
        assertEquals(entry.getString("name"), varianceType, entry.getString("varianceType"));
        JSONArray attributes = entry.getJSONArray("attributes");
        for (int i = 0; i < attributes.length(); i++) {
            assertEquals(varianceType, attributes.getJSONObject(i).getString("varianceType"));
        }
        JSONArray children = entry.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            assertMarked(children.getJSONObject(i), varianceType);
        }
    }

    private JSONObject child(JSONObject entry, String name) throws JSONException {
        return named(entry.getJSONArray("children"), name);
    }

    private JSONObject attribute(JSONObject entry, String name) throws JSONException {
        return named(entry.getJSONArray("attributes"), name);
    }

    /**
     * Returns the first entry with the name; a missing name fails the test, listing the entries
     * searched.
     */
    private JSONObject named(JSONArray entries, String name) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("name").equals(name)) {
                return entries.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not in " + entries);
    }
}
