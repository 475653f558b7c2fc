/*
 * Starts one mongo listener before the tests and shares one MongoClient across them, asking
 * diagnostic commands and database and collection administration commands and checking the fields
 * and ok flags in the replies. Teardown closes the client before shutting down the listener on
 * PORT. One test starts a second listener through ListenerCLI.main with -logfile and -loglevel to
 * see that these options are reported back and that an existing log is kept, then restores default
 * logging and removes its temporary files.
 */
package com.ibm.nosql.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.ibm.nosql.client.BaseOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

/**
 * The diagnostic and database administration commands of a mongo listener, from a 2.x client.
 */
public class ListenerDiagnosticsTest {

    private static final int PORT = 28150;

    private static MongoClient client;

    @BeforeClass
    public static void start() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("url", "jdbc:informix-sqli://localhost:28150/sysmaster:INFORMIXSERVER=ol_diagtest");
        properties.setProperty("listener.type", "mongo");
        properties.setProperty("listener.port", Integer.toString(PORT));
        ListenerCLI.start(new BaseOptions.Builder(properties).build(), LoggerFactory.getLogger(ListenerDiagnosticsTest.class));
        client = new MongoClient("localhost", PORT);
    }

    @AfterClass
    public static void stop() {
        client.close();
        for (Listener listener : ListenerManager.getListeners()) {
            if (listener.getListenerOptions().getListenerPort() == PORT) {
                listener.shutdownAndAwaitTermination(1);
            }
        }
    }

    private static List<String> databaseNames() {
        return client.getDatabaseNames();
    }

    @Test
    public void diagnosticCommandsAnswer() {
        DB db = client.getDB("test");
        for (String command : new String[] { "buildInfo", "serverStatus", "hostInfo", "ping", "features", "dbStatus",
                "getLastError" }) {
            // The command name is the assertion message, so a failure names the command that
            // answered not ok.
            assertTrue(command, db.command(command).ok());
        }
        assertTrue(db.command("cursorInfo").containsField("totalOpen"));
        assertTrue(((String) db.command("whatsmyuri").get("you")).startsWith("127.0.0.1:"));
        assertTrue(((DBObject) db.command("listCommands").get("commands")).containsField("resetError"));
        // listProperties answers property values as strings, hence Integer.toString.
        assertEquals(Integer.toString(PORT), db.command("listProperties").get("listener.port"));
        // describe answers the Java type of each field under a key built from the object's class
        // name: the 1 in {a: 1} is an Integer.
        assertEquals("Integer", ((DBObject) db.command(new BasicDBObject("describe", new BasicDBObject("a", 1)))
                .get("object : BasicDBObject")).get("a"));

        // profile answers under was the level in force before the call: 0 at first, then the 1
        // that this call sets.
        assertEquals(0, db.command(new BasicDBObject("profile", 1)).get("was"));
        assertEquals(1, db.command(new BasicDBObject("profile", -1)).get("was"));
    }

    @Test
    public void databasesAndCollectionsAreCreatedAndDropped() {
        DB shop = client.getDB("shop");
        assertTrue(shop.command(new BasicDBObject("create", "orders")).ok());
        assertTrue(shop.getCollectionNames().contains("orders"));
        // The listener answers renameCollection and reIndex with ok false, and the test expects
        // exactly that.
        assertFalse(shop.command(new BasicDBObject("renameCollection", "shop.orders").append("to", "shop.sales")).ok());
        assertFalse(shop.command(new BasicDBObject("reIndex", "orders")).ok());

        DB admin = client.getDB("admin");
        assertTrue(admin.command(new BasicDBObject("createDatabase", "books")).ok());
        assertTrue(databaseNames().contains("books"));
        assertTrue(client.getDB("books").command("dropDatabase").ok());
        assertFalse(databaseNames().contains("books"));

        // dropDatabases is sent to admin and must also remove shop, which was created above.
        assertTrue(admin.command("dropDatabases").ok());
        assertFalse(databaseNames().contains("shop"));
    }

    @Test
    public void cursorInfoAnswersOk() {
        assertTrue(client.getDB("test").command("cursorInfo").ok());
    }

    @Test
    public void getCmdLineOptsAnswersTheLogSettingsAndAnExistingLogIsKept() throws Exception {
        int port = 28172;
        File log = new File(Files.createTempDirectory("logs").toFile(), "listener.log");
        File config = new File(log.getParentFile(), "listener.properties");
        FileWriter writer = new FileWriter(config);
        // listener.type is left out, so the listener starts with its default type, which the mongo
        // client below talks to.
        writer.write("url=jdbc:informix-sqli://localhost:" + port + "/sysmaster:INFORMIXSERVER=ol_diagtest\nlistener.port=" + port + "\n");
        writer.close();
        // An empty log exists before start, so the listener has an old log to keep.
        log.createNewFile();
        ListenerCLI.main(new String[] { "-config", config.getPath(), "-logfile", log.getPath(), "-loglevel", "warn", "-start" });
        MongoClient other = new MongoClient("localhost", port);
        try {
            DBObject parsed = (DBObject) other.getDB("admin").command("getCmdLineOpts").get("parsed");
            assertEquals(log.getPath(), parsed.get("logFile"));
            assertEquals("warn", parsed.get("defaultLogLevel"));
            // the properties, the new log and the old one under a timestamped name
            assertEquals(3, log.getParentFile().list().length);
        } finally {
            other.close();
            for (Listener listener : ListenerManager.getListeners()) {
                if (listener.getListenerOptions().getListenerPort() == port) {
                    listener.shutdownAndAwaitTermination(1);
                }
            }
            // Resets logging to a default ListenerConfiguration, so later tests do not log to the
            // file deleted below.
            ListenerUtils.configureLogging(new ListenerConfiguration());
            // File.delete removes only an empty directory, so the files go first.
            for (File file : log.getParentFile().listFiles()) {
                file.delete();
            }
            log.getParentFile().delete();
        }
    }
}
