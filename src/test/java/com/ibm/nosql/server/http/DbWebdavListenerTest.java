/*
 * Starts one dbwebdav listener through HttpCall before the tests and sends it WebDAV requests.
 * PUT, GET and DELETE go through HttpURLConnection, and MKCOL, MOVE, COPY and PROPFIND are sent as
 * raw socket requests, because HttpURLConnection refuses those methods. The first path segment of
 * each URL names a database, and each test uses its own (files, deep, copies), so tests do not
 * depend on run order. Raw replies are checked by their status line, and PROPFIND listings are
 * searched for D:href entries.
 */
package com.ibm.nosql.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.nosql.server.Listener;

/**
 * A dbwebdav listener keeping files in the webdav_metadata collection of a database.
 */
public class DbWebdavListenerTest {

    private static final int PORT = 28076;
    private static final String URL = "http://localhost:" + PORT;

    private static Listener listener;

    @BeforeClass
    public static void start() {
        listener = HttpCall.start(HttpCall.properties("dbwebdav", PORT, "ol_webdavtest"));
    }

    @AfterClass
    public static void stop() {
        listener.shutdownAndAwaitTermination(1);
    }

    @Test
    public void filesAreStoredMovedListedAndDeleted() throws Exception {
        // the first request for a database goes through the root context, which creates the database's context
        assertTrue(HttpCall.raw(PORT, "MKCOL", "/files/docs", null).startsWith("HTTP/1.1 201"));
        // A PUT that stores the file is answered 204, with no body.
        assertEquals(204, HttpCall.send("PUT", URL + "/files/docs/a.txt", "hello").status);
        assertEquals(204, HttpCall.send("PUT", URL + "/files/docs2.txt", "top").status);
        assertEquals("hello", HttpCall.send("GET", URL + "/files/docs/a.txt", null).body);

        // Destination is given as an absolute URL.
        assertTrue(HttpCall.raw(PORT, "MOVE", "/files/docs/a.txt", null, "Destination", URL + "/files/docs/b.txt")
                .startsWith("HTTP/1.1 204"));
        assertEquals(404, HttpCall.send("GET", URL + "/files/docs/a.txt", null).status);
        assertEquals("hello", HttpCall.send("GET", URL + "/files/docs/b.txt", null).body);

        // Depth infinity lists every level below /files/, so b.txt inside docs appears; 207 is the
        // multi-status answer.
        String listing = HttpCall.raw(PORT, "PROPFIND", "/files/", null, "Depth", "infinity");
        assertTrue(listing, listing.startsWith("HTTP/1.1 207") && listing.contains("<D:href>/files/docs/b.txt</D:href>"));

        // a directory goes with everything below it, and only that
        assertEquals(204, HttpCall.send("DELETE", URL + "/files/docs", null).status);
        listing = HttpCall.raw(PORT, "PROPFIND", "/files/", null, "Depth", "infinity");
        assertFalse(listing, listing.contains("/files/docs/"));
        // docs2.txt shares the prefix docs but lies outside docs/, so it survives the delete.
        assertEquals("top", HttpCall.send("GET", URL + "/files/docs2.txt", null).body);
    }

    @Test
    public void aFileInNewDirectoriesMakesEachDirectory() throws Exception {
        assertEquals(204, HttpCall.send("PUT", URL + "/deep/a/b/c.txt", "x").status);
        // Depth 1 lists direct children only, and a/ being there shows that the PUT made the
        // intermediate directory.
        String listing = HttpCall.raw(PORT, "PROPFIND", "/deep/", null, "Depth", "1");
        assertTrue(listing, listing.contains("<D:href>/deep/a/</D:href>"));
    }

    @Test
    public void copyOrMoveOfAMissingSourceCreatesNothing() throws Exception {
        String copy = HttpCall.raw(PORT, "COPY", "/copies/none.txt", null, "Destination", URL + "/copies/c.txt");
        // Any 2xx status would mean the copy reported success.
        assertFalse(copy, copy.startsWith("HTTP/1.1 2"));
        // The MOVE response is not checked, only that m.txt is absent afterwards.
        HttpCall.raw(PORT, "MOVE", "/copies/none.txt", null, "Destination", URL + "/copies/m.txt");
        assertEquals(404, HttpCall.send("GET", URL + "/copies/c.txt", null).status);
        assertEquals(404, HttpCall.send("GET", URL + "/copies/m.txt", null).status);
    }
}
