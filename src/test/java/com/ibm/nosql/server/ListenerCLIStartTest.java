/*
 * start creates a key store with keytool, writes one properties file per listener and launches all
 * three through a single ListenerCLI.main call; the tests then find each listener through
 * ListenerManager.getListeners by its port. Some tests start extra listeners on other ports and
 * shut them down themselves, and stop closes only the three from start. Clients use the MongoDB
 * Java driver, except where raw sockets probe connection handling.
 */
package com.ibm.nosql.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;

/**
 * ListenerCLI -start with several -config files: an SSL listener with its JMX bean, one that
 * queues inserts, and one that shuts down on an unexpected failure.
 */
public class ListenerCLIStartTest {

    private static final int SSL_PORT = 28160;
    private static final int QUEUE_PORT = 28161;
    private static final int FAILING_PORT = 28162;
    /**
     * Used for both the key store and the key entry, and again when a test loads the store to
     * trust its certificate.
     */
    private static final String PASSWORD = "changeit";

    private static File keyStore;

    @BeforeClass
    public static void start() throws Exception {
        keyStore = File.createTempFile("listener", ".jks");
        // The temp file is deleted so that keytool creates the store itself under that unique
        // name.
        keyStore.delete();
        keyStore.deleteOnExit();
        // Generates an RSA key pair with a self-signed certificate for the local host, valid for
        // two days; inheritIO shows keytool's output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "listener",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS", "-keystore", keyStore.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        // A nonzero exit means there is no key store, so setup stops here.
        assertEquals(0, keytool.waitFor());

        Properties ssl = properties(SSL_PORT);
        ssl.setProperty("listener.ssl.enable", "true");
        ssl.setProperty("listener.ssl.keyStore.file", keyStore.getPath());
        ssl.setProperty("listener.ssl.keyStore.password", PASSWORD);
        ssl.setProperty("listener.mbean.enable", "true");
        Properties queue = properties(QUEUE_PORT);
        queue.setProperty("insert.batch.queue.enable", "true");
        Properties failing = properties(FAILING_PORT);
        // This listener replies to an unexpected exception and then shuts itself down, as the
        // failing-listener test checks.
        failing.setProperty("listener.onException", "reply,shutdownListener");

        // All three files go to one main call, and each -config describes a separate listener.
        ListenerCLI.main(new String[] { "-config", write(ssl), "-config", write(queue), "-config", write(failing), "-start" });
    }

    private static Properties properties(int port) {
        Properties properties = new Properties();
        // Each listener gets an Informix JDBC URL and listener port set to the given port and the
        // mongo listener type; callers override entries as needed.
        properties.setProperty("url", "jdbc:informix-sqli://localhost:" + port + "/sysmaster:INFORMIXSERVER=ol_starttest");
        properties.setProperty("listener.type", "mongo");
        properties.setProperty("listener.port", Integer.toString(port));
        return properties;
    }

    /**
     * Stores the properties in a temp file that is deleted at JVM exit and returns its path for
     * -config.
     */
    private static String write(Properties properties) throws Exception {
        File file = File.createTempFile("listener", ".properties");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        properties.store(writer, null);
        writer.close();
        return file.getPath();
    }

    @AfterClass
    public static void stop() {
        for (Listener listener : ListenerManager.getListeners()) {
            int port = listener.getListenerOptions().getListenerPort();
            // Only the three listeners from start are shut down here; listeners started by
            // individual tests are closed in those tests' finally blocks.
            if (port == SSL_PORT || port == QUEUE_PORT || port == FAILING_PORT) {
                listener.shutdownAndAwaitTermination(1);
            }
        }
    }

    /**
     * Returns the first registered listener on the port, or null if there is none; callers
     * dereference the result, so a listener that failed to start surfaces as a
     * NullPointerException.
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
    public void theSslListenerServesClientsThatTrustItsCertificateAndItsBeanListsTheListeners() throws Exception {
        // Loads the listener's certificate into an otherwise empty trust store, so the TLS client
        // accepts the self-signed certificate and nothing else.
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(new FileInputStream(keyStore), PASSWORD.toCharArray());
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(null, null);
        trusted.setCertificateEntry("listener", keys.getCertificate("listener"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);

        MongoClient client = new MongoClient(new ServerAddress("localhost", SSL_PORT),
                MongoClientOptions.builder().socketFactory(context.getSocketFactory()).build());
        try {
            assertTrue(client.getDB("test").command("ping").ok());
        } finally {
            client.close();
        }

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The bean is enabled on the SSL listener only, yet its id list must also contain the
        // queue listener.
        int[] ids = (int[]) server.invoke(new ObjectName("com.ibm.nosql.informix.jmx:type=ListenerMBean"), "listenerIds", null, null);
        List<Integer> listed = new ArrayList<Integer>();
        for (int id : ids) {
            listed.add(id);
        }
        assertTrue(listed.contains(listenerOn(SSL_PORT).getListenerId()));
        assertTrue(listed.contains(listenerOn(QUEUE_PORT).getListenerId()));
    }

    @Test
    public void queuedInsertsAreWritten() throws Exception {
        MongoClient client = new MongoClient("localhost", QUEUE_PORT);
        try {
            DBCollection queued = client.getDB("test").getCollection("queued");
            queued.insert(new BasicDBObject("n", 1), WriteConcern.UNACKNOWLEDGED);
            queued.insert(new BasicDBObject("n", 2), WriteConcern.UNACKNOWLEDGED);
            // Unacknowledged inserts return before the queued batch is written, so the count is
            // polled every 100 ms for up to 20 tries, about two seconds, before the assertion.
            for (int i = 0; i < 20 && queued.count() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, queued.count());
        } finally {
            client.close();
        }
    }

    @Test
    public void aListenerShutsDownOnAnUnexpectedFailureAfterReplying() throws Exception {
        // The listener runs as a Thread and is looked up before the failure, so the test can join
        // it afterwards.
        Thread listener = (Thread) listenerOn(FAILING_PORT);
        MongoClient client = new MongoClient("localhost", FAILING_PORT);
        try {
            // A string where the profile command expects another type causes a cast failure inside
            // the listener, and the client still receives a reply that names it.
            client.getDB("test").command(new BasicDBObject("profile", "high")).throwOnError();
            fail("failure expected");
        } catch (MongoException e) {
            assertTrue(e.getMessage().contains("ClassCastException") || e.getMessage().contains("cannot be cast"));
        } finally {
            client.close();
        }
        // Waits up to five seconds for the listener thread to end after it shuts down.
        listener.join(5000);
        assertFalse(listener.isAlive());
    }

    @Test
    public void aMessageLongerThanTheMaximumClosesTheConnection() throws Exception {
        int length = 100000000; // above the 48000000 of compatible mode
        // Runs the same check once per listener type: mongo on 28174 and mongo-polled on 28175.
        for (int port = 28174; port <= 28175; port++) {
            Properties properties = properties(port);
            properties.setProperty("listener.type", port == 28174 ? "mongo" : "mongo-polled");
            properties.setProperty("compatible.maxBsonObjectSize.enable", "true");
            ListenerCLI.main(new String[] { "-config", write(properties), "-start" });
            MongoClient client = new MongoClient("localhost", port);
            // The ping shows that the listener is up before the oversized header is sent.
            assertTrue(client.getDB("test").command("ping").ok());
            client.close();
            Socket socket = new Socket("localhost", port);
            try {
                socket.setSoTimeout(5000);
                // The first four of the sixteen bytes hold the length in little-endian order; the
                // listener must close the connection rather than wait for 100000000 bytes, so read
                // returns -1 within the five-second timeout.
                socket.getOutputStream().write(new byte[] { (byte) length, (byte) (length >> 8), (byte) (length >> 16),
                        (byte) (length >> 24), 1, 0, 0, 0, 0, 0, 0, 0, (byte) 0xd4, 7, 0, 0 });
                assertEquals(-1, socket.getInputStream().read());
            } finally {
                socket.close();
                // Each listener is stopped in finally, so the second round does not run with the
                // first listener still open.
                listenerOn(port).shutdownAndAwaitTermination(1);
            }
        }
    }

    @Test
    public void aPolledListenerServesClientsOnItsHostNameOnly() throws Exception {
        int port = 28171;
        Properties polled = properties(port);
        polled.setProperty("listener.type", "mongo-polled");
        // The listener binds only to this loopback address, not to the default one.
        polled.setProperty("listener.hostName", "127.0.0.2");
        ListenerCLI.main(new String[] { "-config", write(polled), "-start" });
        MongoClient client = new MongoClient("127.0.0.2", port);
        try {
            DBCollection items = client.getDB("test").getCollection("polled");
            items.insert(new BasicDBObject("n", 1));
            assertEquals(1, items.find(new BasicDBObject("n", 1)).toArray().size());
            // Reaching this line means the insert and find worked; the connection to the default
            // loopback address must be refused and land in the catch.
            new Socket("127.0.0.1", port).close();
            fail("connection refused expected");
        } catch (ConnectException e) {
            // nothing listens on 127.0.0.1
        } finally {
            client.close();
            listenerOn(port).shutdownAndAwaitTermination(1);
        }
    }
}
