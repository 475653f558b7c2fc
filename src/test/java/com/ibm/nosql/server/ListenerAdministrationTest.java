/*
 * Starts mongo listeners with listener.commands.enable through ListenerCLI on three fixed ports
 * and drives them with the MongoDB driver. One listener stays up for every test and takes session,
 * log and listener commands on admin. A second is created by a startListener command and removed
 * by stopListener. A third is started twice: first it is shut down by a shutdown command, then by
 * ListenerCLI.main with -stop. Tests find listeners by port through the ListenerManager registry,
 * and stop() shuts down whatever still runs on any of the three ports.
 */
package com.ibm.nosql.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.ibm.nosql.client.BaseOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

/**
 * The listener and session commands of a mongo listener with listener.commands.enable, and its
 * shutdown by command and by ListenerCLI -stop.
 */
public class ListenerAdministrationTest {

    private static final int PORT = 28140;
    private static final int STARTED_PORT = 28141;
    private static final int STOPPED_PORT = 28142;

    private static MongoClient client;
    private static DB admin;

    @BeforeClass
    public static void start() throws Exception {
        start(PORT);
        client = new MongoClient("localhost", PORT);
        admin = client.getDB("admin");
    }

    private static Properties properties(int port) {
        Properties properties = new Properties();
        // The port is part of the URL, so each listener gets a distinct connection URL.
        properties.setProperty("url", "jdbc:informix-sqli://localhost:" + port + "/sysmaster:INFORMIXSERVER=ol_admintest");
        properties.setProperty("listener.type", "mongo");
        properties.setProperty("listener.port", Integer.toString(port));
        properties.setProperty("listener.commands.enable", "true");
        return properties;
    }

    private static void start(int port) {
        ListenerCLI.start(new BaseOptions.Builder(properties(port)).build(), LoggerFactory.getLogger(ListenerAdministrationTest.class));
    }

    @AfterClass
    public static void stop() {
        client.close();
        for (Listener listener : ListenerManager.getListeners()) {
            int port = listener.getListenerOptions().getListenerPort();
            if (port == PORT || port == STARTED_PORT || port == STOPPED_PORT) {
                listener.shutdownAndAwaitTermination(1);
            }
        }
    }

    /**
     * Collects one id field from each document in the named list of a command result; a
     * non-Integer id fails the cast.
     */
    private static Set<Integer> ids(CommandResult result, String listName, String idName) {
        Set<Integer> ids = new HashSet<Integer>();
        for (Object o : (List<?>) result.get(listName)) {
            ids.add((Integer) ((DBObject) o).get(idName));
        }
        return ids;
    }

    /**
     * Returns null when no registered listener uses the port.
     */
    private static Listener listenerOn(int port) {
        for (Listener listener : ListenerManager.getListeners()) {
            if (listener.getListenerOptions().getListenerPort() == port) {
                return listener;
            }
        }
        return null;
    }

    @Test
    public void sessionsAreListedAndClosed() throws Exception {
        // Snapshot taken before the second client connects, so the difference afterwards isolates
        // the sessions that client opened.
        Set<Integer> before = ids(admin.command("getSessions"), "sessions", "sessionId");
        MongoClient other = new MongoClient("localhost", PORT);
        try {
            // The ping makes the second client actually open its session before the sessions are
            // listed again.
            assertTrue(other.getDB("test").command("ping").ok());
            Set<Integer> added = ids(admin.command("getSessions"), "sessions", "sessionId");
            added.removeAll(before);
            assertFalse(added.isEmpty());
            for (Integer id : added) {
                assertTrue(admin.command(new BasicDBObject("closeSession", id)).ok());
            }
            Set<Integer> after = ids(admin.command("getSessions"), "sessions", "sessionId");
            // Keeps only the closed ids that are still listed; none may remain.
            after.retainAll(added);
            assertTrue(after.isEmpty());
        } finally {
            other.close();
        }
        assertTrue(admin.command(new BasicDBObject("getLog", "*")).ok());
        assertTrue(admin.command("getCmdLineOpts").containsField("argv"));
        // listCommands still lists logRotate but reports it as unsupported in its help field.
        assertEquals("unsupported", ((DBObject) ((DBObject) admin.command("listCommands").get("commands")).get("logRotate")).get("help"));
    }

    @Test
    public void aRunningListenerStartsAndStopsAnother() throws Exception {
        // Only listener.port is overridden, and the reply carries the new listener's id.
        CommandResult started = admin.command(new BasicDBObject("startListener", 1)
                .append("properties", new BasicDBObject("listener.port", STARTED_PORT)));
        assertTrue(started.ok());
        Integer id = (Integer) started.get("listenerId");
        assertTrue(ids(admin.command("getListeners"), "listeners", "listenerId").contains(id));
        // the running listener keeps its own settings
        assertEquals(Integer.toString(PORT), admin.command("listProperties").get("listener.port"));

        MongoClient second = new MongoClient("localhost", STARTED_PORT);
        try {
            assertTrue(second.getDB("test").command("ping").ok());
        } finally {
            second.close();
        }
        assertTrue(admin.command(new BasicDBObject("stopListener", 1).append("listenerId", id)).ok());
        // After stopListener the registry no longer returns a listener for that id.
        assertNull(ListenerManager.getListener(id));
    }

    @Test
    public void listenersShutDownByCommandAndByTheStopFlag() throws Exception {
        start(STOPPED_PORT);
        // Listeners run as threads, so the cast lets the test join the thread and see it end.
        Thread listener = (Thread) listenerOn(STOPPED_PORT);
        MongoClient stopped = new MongoClient("localhost", STOPPED_PORT);
        try {
            // timeoutSecs bounds how long the shutdown waits for open sessions.
            assertTrue(stopped.getDB("admin").command(new BasicDBObject("shutdown", 1).append("timeoutSecs", 1)).ok());
        } finally {
            stopped.close();
        }
        // Waits up to five seconds; the thread must have ended by then.
        listener.join(5000);
        assertFalse(listener.isAlive());

        // Restarting on the same port also shows that the first shutdown released it.
        start(STOPPED_PORT);
        listener = (Thread) listenerOn(STOPPED_PORT);
        // The -stop run reads its settings from a properties file, written here with the same
        // properties plus stop.wait.
        File config = File.createTempFile("listener", ".properties");
        config.deleteOnExit();
        FileWriter writer = new FileWriter(config);
        Properties stop = properties(STOPPED_PORT);
        // the shutdown that -stop sends waits this long for the listener's sessions
        stop.setProperty("stop.wait", "1");
        stop.store(writer, null);
        writer.close();
        // -stop sends its message once, so the listener must be listening first
        MongoClient waiting = new MongoClient("localhost", STOPPED_PORT);
        try {
            assertTrue(waiting.getDB("admin").command("ping").ok());
        } finally {
            waiting.close();
        }
        // -config points at the file and -stop makes this run stop the listener on that port
        // instead of starting one.
        ListenerCLI.main(new String[] { "-config", config.getPath(), "-stop" });
        listener.join(5000);
        assertFalse(listener.isAlive());
    }
}
