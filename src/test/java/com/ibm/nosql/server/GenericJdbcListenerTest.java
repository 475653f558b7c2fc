/*
 * Creates an in-memory H2 table with two rows, starts a mongo listener over that JDBC database on
 * a fixed port, and queries it with the MongoDB Java driver. The listener must turn these queries
 * into SQL on the table's columns. The listener and the client are static: they start once before
 * all tests and stop once after them.
 */
package com.ibm.nosql.server;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.ibm.nosql.client.BaseOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

/** Queries that a mongo listener over a plain JDBC database turns into SQL on a table's columns. */
public class GenericJdbcListenerTest {

    private static final int PORT = 28383;

    private static MongoClient client;

    @BeforeClass
    public static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
        // and DATABASE_TO_LOWER lower-cases names so that the collection "visits" finds the table.
        String h2 = "jdbc:h2:mem:visits;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
        Connection connection = DriverManager.getConnection(h2);
        connection.createStatement().execute("CREATE TABLE visits (name VARCHAR(20), at TIMESTAMP)");
        // The row with a NULL name is the one that $ne null must exclude.
        connection.createStatement().execute("INSERT INTO visits VALUES ('ann', '2015-01-01 10:30:00'), (NULL, '2015-01-01 00:00:00')");
        connection.close();
        Properties properties = new Properties();
        // The url value is a document naming the driver class and the JDBC URL.
        properties.setProperty("url", "{driver:\"org.h2.Driver\", url:\"" + h2 + "\"}");
        properties.setProperty("listener.type", "mongo");
        properties.setProperty("listener.port", Integer.toString(PORT));
        ListenerCLI.start(new BaseOptions.Builder(properties).build(), LoggerFactory.getLogger(GenericJdbcListenerTest.class));
        client = new MongoClient("localhost", PORT);
    }

    @AfterClass
    public static void stop() {
        client.close();
        for (Listener l : ListenerManager.getListeners()) {
            // ListenerManager can hold listeners of other tests in this JVM, so only the one on
            // this port is shut down.
            if (l.getListenerOptions().getListenerPort() == PORT) {
                l.shutdownAndAwaitTermination(1);
            }
        }
    }

    @Test
    public void notNullAndTimesOfDayMatchTheirRows() {
        DBCollection visits = client.getDB("visits").getCollection("visits");
        // Of the two rows, only ann's has a non-null name, so the result count must be 1.
        assertEquals(1, visits.find(new BasicDBObject("name", new BasicDBObject("$ne", null))).toArray().size());
        // Month 0 is January; the local-time Date must match the TIMESTAMP column value exactly.
        Date at = new GregorianCalendar(2015, 0, 1, 10, 30).getTime();
        assertEquals("ann", visits.findOne(new BasicDBObject("at", at)).get("name"));
    }
}
