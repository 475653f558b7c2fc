/*
 * Drives a REST listener end to end over HTTP. One listener is started on port 28070 before all
 * tests and shut down after them. Each test sends requests through HttpCall and compares status,
 * body and headers with exact strings. The tests share the listener, so those that write data each
 * use their own database (shop, bad, lim) and drop it when done. Later requests of a cursor walk
 * send back the cursorId header and the session cookie from the first answer.
 */
package com.ibm.nosql.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.nosql.server.Listener;

/**
 * A rest listener started as ListenerCLI -start does, over the Informix stand-in.
 */
public class RestListenerTest {

    /**
     * Must match the port passed to HttpCall.properties in start.
     */
    private static final String URL = "http://localhost:28070";

    private static Listener listener;

    @BeforeClass
    public static void start() {
        listener = HttpCall.start(HttpCall.properties("rest", 28070, "ol_resttest"));
    }

    @AfterClass
    public static void stop() {
        listener.shutdownAndAwaitTermination(1);
    }

    /**
     * Query parameters carry JSON, whose braces, quotes and colons have to be percent-encoded to
     * fit in a URL.
     */
    private static String q(String json) throws Exception {
        return URLEncoder.encode(json, "UTF-8");
    }

    @Test
    public void restInsertsQueriesUpdatesAndDrops() throws Exception {
        HttpCall insert = HttpCall.send("POST", URL + "/shop/orders",
                "[{\"item\":\"a\",\"qty\":1},{\"item\":\"b\",\"qty\":5},{\"item\":\"c\",\"qty\":9}]");
        // An accepted insert answers 202, and n counts the documents of the posted array.
        assertEquals(202, insert.status);
        assertEquals("{\"n\":3,\"ok\":true}", insert.body);
        assertEquals("{\"n\":1,\"ok\":true}", HttpCall.send("POST", URL + "/shop/orders", "{\"item\":\"d\",\"qty\":2}").body);
        // Listing the root gives database names, and listing a database gives its collections.
        assertEquals("[\"shop\"]", HttpCall.send("GET", URL + "/", null).body);
        assertEquals("[\"orders\"]", HttpCall.send("GET", URL + "/shop", null).body);

        HttpCall find = HttpCall.send("GET", URL + "/shop/orders?query=" + q("{\"qty\":{\"$gt\":1}}") + "&sort="
                + q("{\"qty\":-1}") + "&fields=" + q("{\"item\":1,\"_id\":0}"), null);
        // Only qty 5, 9 and 2 pass $gt 1. Sorted descending they give c, b, d, with only item
        // kept.
        assertEquals("[{\"item\":\"c\"},{\"item\":\"b\"},{\"item\":\"d\"}]", find.body);

        // a batch, then the rest through the cursor id, in the same session
        HttpCall first = HttpCall.send("GET", URL + "/shop/orders?batchSize=3&fields=" + q("{\"_id\":0}"), null);
        // Splitting on "item" gives one more piece than there are matches, so this checks that 3
        // of the 4 documents came in the first batch.
        assertEquals(3, first.body.split("item").length - 1);
        String cursorId = first.header("cursorId");
        assertNotNull(cursorId);
        // The cursor belongs to the server session, so the first answer's cookie must go with its
        // cursorId. The fourth document then comes back.
        HttpCall more = HttpCall.send("GET", URL + "/shop/orders?fields=" + q("{\"_id\":0}"), null, "cursorId", cursorId,
                "Cookie", "informixRestListener.sessionId=" + first.cookie());
        assertEquals("[{\"item\":\"d\",\"qty\":2}]", more.body);

        assertEquals("{\"n\":1,\"ok\":true}", HttpCall.send("PUT", URL + "/shop/orders?query=" + q("{\"item\":\"a\"}"),
                "{\"$set\":{\"qty\":7}}").body);
        // After the update, a has qty 7 and c has 9, so two documents match $gte 7 and two remain.
        assertEquals("{\"n\":2,\"ok\":true}", HttpCall.send("DELETE", URL + "/shop/orders?query=" + q("{\"qty\":{\"$gte\":7}}"), null).body);
        assertEquals(2, HttpCall.send("GET", URL + "/shop/orders", null).body.split("item").length - 1);

        assertTrue(HttpCall.send("DELETE", URL + "/shop/orders", null).body.startsWith("{\"msg\":\"dropped collection\""));
        assertEquals("[]", HttpCall.send("GET", URL + "/shop", null).body);
        assertTrue(HttpCall.send("DELETE", URL + "/shop", null).body.startsWith("{\"msg\":\"dropped database\""));
        assertEquals("[]", HttpCall.send("GET", URL + "/", null).body);
    }

    @Test
    public void aFailedInsertAnswersOneDocument() throws Exception {
        HttpCall insert = HttpCall.send("POST", URL + "/bad/c", "[1]");
        // The database is dropped before asserting, so a failed assertion still leaves no data
        // behind.
        HttpCall.send("DELETE", URL + "/bad", null);
        assertEquals(500, insert.status);
        assertTrue(insert.body, insert.body.startsWith("{\"err\":\"unable to insert to collection c\"")
                && insert.body.endsWith("\"ok\":false}"));
    }

    @Test
    public void corsAllowsNoCredentialsByDefault() throws Exception {
        assertEquals("false", HttpCall.send("GET", URL + "/", null).header("Access-Control-Allow-Credentials"));
    }

    /** Follows the cursorId headers of a find to its end: the documents of every answer, in order. */
    private static String findAll(String collection, String params) throws Exception {
        HttpCall call = HttpCall.send("GET", URL + collection + "?fields=" + q("{\"_id\":0}") + "&" + params, null);
        String all = call.body, session = "informixRestListener.sessionId=" + call.cookie();
        // The loop ends at the first answer without a cursorId header. Each body is appended as
        // is, so the result is the JSON arrays side by side.
        for (String cursorId; (cursorId = call.header("cursorId")) != null; all += call.body) {
            call = HttpCall.send("GET", URL + collection + "?fields=" + q("{\"_id\":0}"), null, "cursorId", cursorId, "Cookie", session);
        }
        return all;
    }

    @Test
    public void limitHoldsAcrossGetMore() throws Exception {
        HttpCall.send("POST", URL + "/lim/c", "[{\"a\":1},{\"a\":2},{\"a\":3},{\"a\":4},{\"a\":5}]");
        String found = findAll("/lim/c", "limit=4&batchSize=2") + " " + findAll("/lim/c", "limit=2&batchSize=1")
                + " " + findAll("/lim/c", "limit=3"); // the first answer already holds the whole limit
        HttpCall.send("DELETE", URL + "/lim", null);
        // Limit 4 with batch 2 gives two batches of two, and limit 2 with batch 1 gives two of
        // one.
        assertEquals("[{\"a\":1},{\"a\":2}][{\"a\":3},{\"a\":4}] [{\"a\":1}][{\"a\":2}] [{\"a\":1},{\"a\":2},{\"a\":3}]", found);
    }
}
