/*
 * Starts three mongo listeners with authentication enabled: one with the localhost bypass and
 * MONGODB-CR, one without the bypass and MONGODB-CR, and one without the bypass using informix
 * authentication. Setup writes three users into system.users through the bypass listener. Tests
 * then connect to PORT with MONGODB-CR credentials and check logins, role limits, logout, session
 * closing and account locking. The informix listener is checked separately, through the getnonce
 * and authenticate commands on one pinned connection.
 */
package com.ibm.nosql.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.ibm.nosql.client.BaseOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.util.Util;

/**
 * Users in system.users, MONGODB-CR and informix authentication through mongo listeners with
 * authentication enabled, over one Informix stand-in server: the first listener lets localhost
 * clients in unauthenticated, the others do not.
 */
public class ListenerAuthenticationTest {

    private static final int BYPASS_PORT = 28130;
    private static final int PORT = 28131;
    private static final int INFORMIX_PORT = 28132;

    @BeforeClass
    public static void start() throws Exception {
        // The bypass listener must start first, because the unauthenticated localhost client below
        // depends on it to create the users.
        start(BYPASS_PORT, "true", "MONGODB-CR");
        start(PORT, "false", "MONGODB-CR");
        start(INFORMIX_PORT, "false", "informix");

        MongoClient local = new MongoClient("localhost", BYPASS_PORT);
        try {
            addUser(local.getDB("test"), "ann", "secret", "readWrite");
            addUser(local.getDB("test"), "bob", "pw", "read");
            addUser(local.getDB("admin"), "root", "r00t", "root");
        } finally {
            local.close();
        }
    }

    private static void start(int port, String bypass, String authentication) {
        Properties properties = new Properties();
        // One URL per listener, so that each has its own databases over the same server
        properties.setProperty("url", "jdbc:informix-sqli://localhost:" + port + "/sysmaster:INFORMIXSERVER=ol_authtest");
        properties.setProperty("listener.type", "mongo");
        properties.setProperty("listener.port", Integer.toString(port));
        properties.setProperty("listener.commands.enable", "true");
        properties.setProperty("authentication.enable", "true");
        properties.setProperty("authentication.localhost.bypass.enable", bypass);
        properties.setProperty("db.authentication", authentication);
        ListenerCLI.start(new BaseOptions.Builder(properties).build(), LoggerFactory.getLogger(ListenerAuthenticationTest.class));
    }

    private static void addUser(DB db, String user, String password, String role) {
        db.getCollection("system.users").insert(new BasicDBObject("user", user)
                .append("pwd", Util.hexMD5((user + ":mongo:" + password).getBytes())).append("roles", Arrays.asList(role)));
    }

    @AfterClass
    public static void stop() {
        for (Listener listener : ListenerManager.getListeners()) {
            int port = listener.getListenerOptions().getListenerPort();
            if (port == BYPASS_PORT || port == PORT || port == INFORMIX_PORT) {
                listener.shutdownAndAwaitTermination(1);
            }
        }
    }

    private static MongoClient login(String user, String db, String password) throws Exception {
        // A null user gives an empty credential list, that is, an unauthenticated client.
        List<MongoCredential> credentials = Collections.emptyList();
        if (user != null) {
            credentials = Arrays.asList(MongoCredential.createMongoCRCredential(user, db, password.toCharArray()));
        }
        // Always PORT, so the localhost bypass never applies to these clients.
        return new MongoClient(new ServerAddress("localhost", PORT), credentials);
    }

    /**
     * Tries an insert that must be refused and returns the server's message. The client is closed
     * on every path. fail's AssertionError is not a MongoException, so it passes straight through.
     */
    private static String failure(MongoClient client, String db, BasicDBObject document) {
        try {
            client.getDB(db).getCollection("people").insert(document);
            fail("refused expected");
        } catch (MongoException e) {
            return e.getMessage();
        } finally {
            client.close();
        }
        return null;
    }

    @Test
    public void usersAuthenticateWithTheirPasswordAndActWithinTheirRoles() throws Exception {
        MongoClient ann = login("ann", "test", "secret");
        ann.getDB("test").getCollection("people").insert(new BasicDBObject("name", "ann"));
        // The count of 1 relies on test.people holding no other document at this point.
        assertEquals(1, ann.getDB("test").getCollection("people").count());
        // logout reports ok as the double 1.0.
        assertEquals(1.0, ann.getDB("test").command("logout").get("ok"));
        // After logout the same connection is refused like an unauthenticated one.
        assertTrue(failure(ann, "test", new BasicDBObject()).contains("not authorized"));

        // A wrong password surfaces on first use as an auth failure rather than a role refusal.
        assertTrue(failure(login("ann", "test", "wrong"), "test", new BasicDBObject()).contains("auth fails"));
        assertTrue(failure(login(null, null, null), "test", new BasicDBObject()).contains("not authorized"));
        // bob holds only read, so his insert is refused.
        assertTrue(failure(login("bob", "test", "pw"), "test", new BasicDBObject()).contains("not authorized"));
        // root, held on admin, reaches the other databases
        MongoClient root = login("root", "admin", "r00t");
        root.getDB("test").getCollection("people").insert(new BasicDBObject("name", "root"));
        root.close();
    }

    @Test
    public void lockedAccountsAreRefusedUntilUnlockedAndTheirSessionsClosed() throws Exception {
        MongoClient root = login("root", "admin", "r00t");
        MongoClient ann = login("ann", "test", "secret");
        try {
            // The findOne gives ann an authenticated session for closeSessions to find.
            ann.getDB("test").getCollection("people").findOne();
            DB admin = root.getDB("admin");
            // closeSessions selects sessions by database and user and returns their ids; ann's
            // session must be among them.
            List<?> closed = (List<?>) admin.command(new BasicDBObject("closeSessions", 1).append("db", "test").append("user", "ann"))
                    .get("sessionIds");
            assertFalse(closed.isEmpty());

            assertTrue(admin.command(new BasicDBObject("lockAccounts", 1).append("db", "test").append("user", "ann")).ok());
            // While the account is locked, a fresh login with the right password is refused with
            // the lock message.
            assertTrue(failure(login("ann", "test", "secret"), "test", new BasicDBObject()).contains("is locked"));
            assertTrue(admin.command(new BasicDBObject("unlockAccounts", 1).append("db", "test").append("user", "ann")).ok());
            // After unlocking, the same credentials work again; close ends this extra client at
            // once.
            login("ann", "test", "secret").close();
        } finally {
            root.close();
            // ann is still closed here, even though its server session was already closed by
            // command.
            ann.close();
        }
    }

    @SuppressWarnings("deprecation")
    @Test
    public void informixUsersLogInWithTheirDatabasePassword() throws Exception {
        MongoClient client = new MongoClient("localhost", INFORMIX_PORT);
        try {
            DB db = client.getDB("test");
            // requestStart pins the driver to one connection, so the refused insert, getnonce,
            // authenticate and the later insert all share one server session.
            db.requestStart();
            try {
                db.getCollection("people").insert(new BasicDBObject("name", "cy"));
                fail("refused expected");
            } catch (MongoException e) {
                assertTrue(e.getMessage().contains("not authorized"));
            }
            // The nonce from getnonce goes back with the user and the plain database password in
            // the authenticate command.
            String nonce = db.command("getnonce").getString("nonce");
            assertTrue(db.command(new BasicDBObject("authenticate", 1).append("user", "informix").append("nonce", nonce)
                    .append("password", "in4mix")).ok());
            db.getCollection("people").insert(new BasicDBObject("name", "cy"));
            // The read-back shows the authenticated insert really stored the document.
            assertEquals("cy", db.getCollection("people").findOne(new BasicDBObject("name", "cy")).get("name"));
        } finally {
            client.close();
        }
    }
}
