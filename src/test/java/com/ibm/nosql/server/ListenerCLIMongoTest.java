/*
 * Starts one mongo listener through ListenerCLI.start before any test, picks it out of
 * ListenerManager by its port, and connects one MongoClient that every test shares; teardown
 * closes that client and then shuts the listener down. The tests send CRUD, index, drop, eval and
 * listCollections requests through the 2.x driver and check the counts and values that come back.
 * Two tests start their own short-lived listener on another port and back end, run one
 * insert-find-update-remove sequence, and shut it down in a finally block. Because the listener
 * and client are shared, each test works in its own collection, so counts do not depend on the
 * order JUnit runs tests in.
 */
package com.ibm.nosql.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.ibm.nosql.client.BaseOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

/**
 * A mongo listener started as ListenerCLI -start does, over the Informix stand-in, serving a
 * MongoDB 2.x client.
 */
public class ListenerCLIMongoTest {

    private static final int PORT = 27640;

    /**
     * Picked out of ListenerManager.getListeners() by port in start; it stays null if no listener
     * reports PORT, and stop would then throw.
     */
    private static Listener listener;
    private static MongoClient client;

    @BeforeClass
    public static void start() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("url", "jdbc:informix-sqli://localhost:27641/sysmaster:INFORMIXSERVER=ol_clitest");
        properties.setProperty("listener.type", "mongo");
        properties.setProperty("listener.port", Integer.toString(PORT));
        // Eval is switched on because two tests below call eval.
        properties.setProperty("command.eval.enable", "true");
        ListenerCLI.start(new BaseOptions.Builder(properties).build(), LoggerFactory.getLogger(ListenerCLIMongoTest.class));
        // Every registered listener is scanned, because listeners from other test classes may
        // still be running; the last one on PORT is kept.
        for (Listener l : ListenerManager.getListeners()) {
            if (l.getListenerOptions().getListenerPort() == PORT) {
                listener = l;
            }
        }
        client = new MongoClient("localhost", PORT);
    }

    @AfterClass
    public static void stop() {
        // The client closes first, so no open connection is pending when the listener shuts down.
        client.close();
        listener.shutdownAndAwaitTermination(1);
    }

    @Test
    public void clientInsertsFindsUpdatesAndRemoves() {
        DBCollection people = client.getDB("test").getCollection("people");
        // Three people aged 30, 40 and 50; only this test uses test.people on this listener, so
        // the counts below start from these three.
        people.insert(new BasicDBObject("name", "ann").append("age", 30), new BasicDBObject("name", "bob").append("age", 40),
                new BasicDBObject("name", "cy").append("age", 50));
        // $gt 35 keeps bob (40) and cy (50), giving 2.
        assertEquals(2, people.find(new BasicDBObject("age", new BasicDBObject("$gt", 35))).toArray().size());

        // $inc raises ann from 30 to 31, and getN counts the one matched document.
        assertEquals(1, people.update(new BasicDBObject("name", "ann"), new BasicDBObject("$inc", new BasicDBObject("age", 1))).getN());
        // assertEquals boxes 31 to an Integer, so the stored age must come back as an Integer, not
        // a Long or Double.
        assertEquals(31, people.findOne(new BasicDBObject("name", "ann")).get("age"));

        // $gte 50 removes only cy, which leaves ann and bob for the full find: 2.
        assertEquals(1, people.remove(new BasicDBObject("age", new BasicDBObject("$gte", 50))).getN());
        assertEquals(2, people.find().toArray().size());
    }

    @Test
    public void aCollectionNameMayStartWithDigits() {
        // A collection name that begins with digits must still be stored and found.
        DBCollection sales = client.getDB("test").getCollection("2015sales");
        sales.insert(new BasicDBObject("item", "pen"));
        assertEquals(1, sales.find().toArray().size());
    }

    @Test
    public void clientCreatesAndDropsIndexesAndCollections() {
        DB db = client.getDB("shop");
        DBCollection orders = db.getCollection("orders");
        orders.insert(new BasicDBObject("item", "pen").append("qty", 5));
        // The index gets an explicit name so that dropIndex can refer to it; getIndexInfo then
        // lists it beside the index the collection already has, giving 2.
        orders.createIndex(new BasicDBObject("qty", -1), new BasicDBObject("name", "qty_desc"));
        assertEquals(2, orders.getIndexInfo().size());
        orders.dropIndex("qty_desc");
        assertEquals(1, orders.getIndexInfo().size());

        orders.drop();
        assertFalse(db.getCollectionNames().contains("orders"));
        // A collection that is not there is answered "ns not found", which the client accepts.
        orders.drop();
        assertEquals("ns not found", db.command(new BasicDBObject("drop", "orders")).getErrorMessage());
    }

    @Test
    public void clientEvaluatesFunctionsAndListsCollections() {
        DB db = client.getDB("evals");
        // eval returns numbers as doubles, so 2 + 3 is compared as 5.0.
        assertEquals(5.0, db.eval("function(a, b) { return a + b; }", 2, 3));
        // eval sent as a raw command, with the arguments given as a list; the result is read from
        // retval.
        assertEquals("ab", db.command(new BasicDBObject("eval", "function(s) { return s + 'b'; }").append("args", Arrays.asList("a")))
                .get("retval"));
        db.getCollection("things").insert(new BasicDBObject("n", 1));
        // listCollections answers a cursor document whose firstBatch holds one document per
        // collection; things is the only collection in evals, so it comes first.
        DBObject cursor = (DBObject) db.command("listCollections").get("cursor");
        assertEquals("things", ((DBObject) ((List<?>) cursor.get("firstBatch")).get(0)).get("name"));
    }

    /** Runs inserts, a find, an update and a remove through a listener started on another back end. */
    private static void insertFindUpdateRemove(int port, String url, String dbName) throws Exception {
        // Eval is not enabled here because no eval runs on these listeners.
        Properties properties = new Properties();
        properties.setProperty("url", url);
        properties.setProperty("listener.type", "mongo");
        properties.setProperty("listener.port", Integer.toString(port));
        ListenerCLI.start(new BaseOptions.Builder(properties).build(), LoggerFactory.getLogger(ListenerCLIMongoTest.class));
        MongoClient other = new MongoClient("localhost", port);
        try {
            DBCollection people = other.getDB(dbName).getCollection("people");
            people.insert(new BasicDBObject("name", "ann").append("age", 30), new BasicDBObject("name", "bob").append("age", 40));
            // The ages are compared with int literals, so each back end must return integers.
            assertEquals(40, people.findOne(new BasicDBObject("name", "bob")).get("age"));
            people.update(new BasicDBObject("name", "ann"), new BasicDBObject("$set", new BasicDBObject("age", 31)));
            assertEquals(31, people.findOne(new BasicDBObject("name", "ann")).get("age"));
            people.remove(new BasicDBObject("name", "bob"));
            assertEquals(1, people.find().toArray().size());
        } finally {
            other.close();
            // Runs even after a failed assertion, so the port is free again for later listeners.
            for (Listener l : ListenerManager.getListeners()) {
                if (l.getListenerOptions().getListenerPort() == port) {
                    l.shutdownAndAwaitTermination(1);
                }
            }
        }
    }

    @Test
    public void genericJdbcListenerServesTheRowsOfATable() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
        // and DATABASE_TO_LOWER stores the table as lower-case people, matching the collection
        // name.
        String h2 = "jdbc:h2:mem:people;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
        Connection connection = DriverManager.getConnection(h2);
        connection.createStatement().execute("CREATE TABLE people (name VARCHAR(20), age INT)");
        connection.close();
        // The url is a document that names a JDBC driver and URL rather than a plain jdbc: URL;
        // the database name the client uses is people.
        insertFindUpdateRemove(28180, "{driver:\"org.h2.Driver\", url:\"" + h2 + "\"}", "people");
    }

    @Test
    public void hashtableListenerKeepsCollectionsInMemory() throws Exception {
        // hashtable: as the url selects the back end this test exercises, with no database to
        // prepare.
        insertFindUpdateRemove(28181, "hashtable:", "test");
    }

    @Test
    public void allMatchesEachDocumentHoldingEveryValue() {
        DBCollection tagged = client.getDB("test").getCollection("tagged");
        tagged.insert(new BasicDBObject("tags", Arrays.asList("x", "y")), new BasicDBObject("tags", Arrays.asList("x", "z")));
        // $all [x, z] matches only the second document; $all [x] matches both, because both arrays
        // hold x.
        assertEquals(1, tagged.find(new BasicDBObject("tags", new BasicDBObject("$all", Arrays.asList("x", "z")))).toArray().size());
        assertEquals(2, tagged.find(new BasicDBObject("tags", new BasicDBObject("$all", Arrays.asList("x")))).toArray().size());
    }

    @Test
    public void droppingAnIndexLeavesTheSameIndexOfOtherCollections() {
        DB db = client.getDB("indexed");
        DBCollection p1 = db.getCollection("p1");
        DBCollection p2 = db.getCollection("p2");
        for (DBCollection p : new DBCollection[] { p1, p2 }) {
            // Each collection gets a compound index and a single-field index on top of the one it
            // starts with: three per collection.
            p.createIndex(new BasicDBObject("a", 1).append("b", 1));
            p.createIndex(new BasicDBObject("m", 1));
        }
        // dropIndexes given a key document instead of a name must remove the compound index from
        // p1 alone; p2 still reports all three.
        assertTrue(db.command(new BasicDBObject("dropIndexes", "p1").append("index", new BasicDBObject("a", 1).append("b", 1))).ok());
        p1.dropIndex("m_1");
        assertEquals(1, p1.getIndexInfo().size());
        assertEquals(3, p2.getIndexInfo().size());
    }

    @Test
    public void aDescendingIndexIsDroppedByTheNameTheClientGivesIt() {
        DBCollection stock = client.getDB("shop").getCollection("stock");
        // The driver names the descending index itself, and dropIndex by the same key sends that
        // name, so the listener must find the index under it.
        stock.createIndex(new BasicDBObject("d", -1));
        stock.dropIndex(new BasicDBObject("d", -1));
        assertEquals(1, stock.getIndexInfo().size());
    }

    @Test
    public void allMatchesAPlainValueEqualToEachValue() {
        DBCollection mixed = client.getDB("test").getCollection("mixed");
        mixed.insert(new BasicDBObject("tags", "x"), new BasicDBObject("tags", "y"), new BasicDBObject("tags", Arrays.asList("x", "y")));
        // The plain x and the array [x, y] match; the plain y does not, giving 2.
        assertEquals(2, mixed.find(new BasicDBObject("tags", new BasicDBObject("$all", Arrays.asList("x")))).toArray().size());
    }

    @Test
    public void evalHandsDocumentsAndArraysToTheScript() {
        // The document arrives with a = 1 and the list as an array of length 2, so the script
        // returns 3, as a double.
        assertEquals(3.0, client.getDB("evals").eval("function(d, l) { return d.a + l.length; }", new BasicDBObject("a", 1),
                Arrays.asList(1, 2)));
    }
}
