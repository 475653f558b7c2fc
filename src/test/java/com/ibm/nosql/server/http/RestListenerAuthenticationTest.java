/*
 * Runs two listeners against one server name. One is a rest listener with authentication on 28072.
 * The other is a mongo listener on 28073, used only by the MongoDB driver to write users into
 * system.users. start() writes every user before any test runs; each user document holds the
 * hexMD5 of user:mongo:password. The tests then log in with basic authorization and check status
 * codes, redirects and error bodies.
 */
package com.ibm.nosql.server.http;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.nosql.server.Listener;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.Util;

/**
 * A rest listener with authentication.enable=true; its users are added to system.users through a
 * mongo listener on the same stand-in server (a url of its own, so that its databases, opened
 * without authentication, are not shared with the rest listener).
 */
public class RestListenerAuthenticationTest {

    private static final String URL = "http://localhost:28072";

    private static Listener rest;
    private static Listener mongo;

    @BeforeClass
    public static void start() throws Exception {
        Properties properties = HttpCall.properties("rest", 28072, "ol_authtest");
        properties.setProperty("authentication.enable", "true");
        // (else clients on this host pass unauthenticated)
        properties.setProperty("authentication.localhost.bypass.enable", "false");
        rest = HttpCall.start(properties);
        // The variable now refers to fresh properties, so the authentication settings set above do
        // not carry over to the mongo listener.
        properties = HttpCall.properties("mongo", 28073, "ol_authtest");
        properties.setProperty("url", properties.getProperty("url").replace("localhost", "127.0.0.1"));
        mongo = HttpCall.start(properties);

        // The driver connects without credentials, which relies on the mongo listener's properties
        // setting no authentication.enable.
        MongoClient client = new MongoClient("localhost", 28073);
        addUser(client, "acct", "alice", "secret", "readWrite");
        // No roles are given, so the varargs array is empty and bob is stored with an empty roles
        // list.
        addUser(client, "other", "bob", "pw");
        // cy is written with no roles field at all, unlike bob's empty list, so that both shapes
        // are covered.
        client.getDB("third").getCollection("system.users").insert(new BasicDBObject("user", "cy")
                .append("pwd", Util.hexMD5("cy:mongo:pw".getBytes(StandardCharsets.UTF_8))));
        client.close();
    }

    /**
     * Stores user, pwd and roles in db's system.users. pwd is the hex MD5 of user:mongo:password;
     * for example, alice's is the MD5 of alice:mongo:secret. The basic logins below are checked
     * against this value.
     */
    private static void addUser(MongoClient client, String db, String user, String password, String... roles) {
        BasicDBList roleList = new BasicDBList();
        for (String role : roles) {
            roleList.add(role);
        }
        client.getDB(db).getCollection("system.users").insert(new BasicDBObject("user", user)
                .append("pwd", Util.hexMD5((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8))).append("roles", roleList));
    }

    @AfterClass
    public static void stop() {
        rest.shutdownAndAwaitTermination(1);
        mongo.shutdownAndAwaitTermination(1);
    }

    /**
     * Builds a basic Authorization header value; for example, alice and secret give Basic followed
     * by the base64 of alice:secret.
     */
    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void basicLoginAgainstSystemUsers() throws Exception {
        // A missing header and a wrong password both give 401.
        assertEquals(401, HttpCall.send("GET", URL + "/acct/people", null).status);
        assertEquals(401, HttpCall.send("GET", URL + "/acct/people", null, "Authorization", basic("alice", "wrong")).status);

        HttpCall insert = HttpCall.send("POST", URL + "/acct/people", "{\"name\":\"ann\"}", "Authorization", basic("alice", "secret"));
        assertEquals("{\"n\":1,\"ok\":true}", insert.body);
        HttpCall list = HttpCall.send("GET", URL + "/acct", null, "Authorization", basic("alice", "secret"));
        assertEquals(200, list.status);
        // system.users is listed next to people because alice's user document lives in acct
        // itself.
        assertEquals("[\"people\",\"system.users\"]", list.body);
        // Credentials are checked on every request: a wrong password fails even after the
        // successful logins above.
        assertEquals(401, HttpCall.send("GET", URL + "/acct", null, "Authorization", basic("alice", "wrong")).status);
    }

    @Test
    public void rootRedirectsWhenTheUserMayNotRead() throws Exception {
        // bob logs in on 'other' but holds no role there: the root answers 303 to the database's context
        HttpCall redirect = HttpCall.send("GET", URL + "/other/c?query=%7B%7D", null, "Authorization", basic("bob", "pw"));
        // Location repeats the path and the query string exactly as sent, still percent-encoded.
        assertEquals(303, redirect.status);
        assertEquals("/other/c?query=%7B%7D", redirect.header("Location"));
        HttpCall find = HttpCall.send("GET", URL + "/other/c", null, "Authorization", basic("bob", "pw"));
        // Requesting the database's path directly gets past the redirect, and the refusal to read
        // comes back as an error body with ok false.
        assertEquals("{\"err\":\"internal error\",\"errmsg\":\"not authorized for query on other.c\",\"ok\":false}", find.body);
    }

    @Test
    public void userWithoutRolesLogsIn() throws Exception {
        // cy's entry has no roles field: cy logs in and, like bob, may not read
        assertEquals(303, HttpCall.send("GET", URL + "/third/c?query=%7B%7D", null, "Authorization", basic("cy", "pw")).status);
    }
}
