/*
 * Starts one rest listener over HTTPS with a freshly generated self-signed key pair, then checks
 * its session cookie and its idle timeout. start() runs keytool into a temporary folder and loads
 * that same keystore as the trust store for HttpsURLConnection. It then passes the keystore path,
 * the cookie settings and the timeout to the listener. The single test needs all of this in place
 * before it runs, and stop() shuts the listener down afterwards.
 */
package com.ibm.nosql.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.nosql.server.Listener;

/**
 * The HTTP options of a rest listener: HTTPS with a keystore made by keytool, the session cookie
 * and the idle-session timeout.
 */
public class HttpOptionsTest {

    private static final String URL = "https://localhost:28078";

    /**
     * The class rule creates the folder before start() runs and deletes it after stop(), so the
     * keystore lives only as long as this class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Listener listener;

    @BeforeClass
    public static void start() throws Exception {
        File keyStore = new File(folder.getRoot(), "listener.jks");
        // keytool is taken from the running JVM's java.home. The localhost SAN entry lets HTTPS
        // hostname verification accept connections to localhost. inheritIO sends keytool's output
        // to the test console.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "listener",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", keyStore.getPath(),
                "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero exit means no keystore was written, so the test stops here instead of failing
        // on the load below.
        assertEquals(0, keytool.waitFor());

        // The certificate is self-signed and so is its own issuer: trusting the generated keystore
        // itself is enough for clients to accept the listener's certificate.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // This replaces the default factory for every HttpsURLConnection created later in this
        // JVM, not just for this class.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        Properties properties = HttpCall.properties("rest", 28078, "ol_optionstest");
        properties.setProperty("listener.ssl.enable", "true");
        properties.setProperty("listener.ssl.keyStore.file", keyStore.getPath());
        properties.setProperty("listener.ssl.keyStore.password", "changeit");
        // A single ECDHE-RSA suite, which the RSA key generated above can serve.
        properties.setProperty("listener.ssl.ciphers", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        properties.setProperty("listener.http.cookie.name", "SID");
        properties.setProperty("listener.http.cookie.length", "20");
        // The test sleeps three seconds and expects the session to be gone by then, so this value
        // and that sleep must stay consistent.
        properties.setProperty("listener.idle.timeout", "1000");
        listener = HttpCall.start(properties);
    }

    @AfterClass
    public static void stop() {
        listener.shutdownAndAwaitTermination(1);
    }

    @Test
    public void httpsSessionsEndWhenIdle() throws Exception {
        // The first request carries no cookie, so it opens a session. The empty array shows the
        // listener's server holds no databases yet.
        HttpCall first = HttpCall.send("GET", URL + "/", null);
        assertEquals("[]", first.body);
        // The length of 20 comes from cookie.length, and the Set-Cookie header starting with SID
        // comes from cookie.name.
        assertEquals(20, first.cookie().length());
        assertEquals("SID", first.header("Set-Cookie").substring(0, 3));

        // the cookie keeps the session...
        assertNull(HttpCall.send("GET", URL + "/", null, "Cookie", "SID=" + first.cookie()).header("Set-Cookie"));
        // ...until it has been idle for longer than the timeout
        Thread.sleep(3000);
        HttpCall later = HttpCall.send("GET", URL + "/", null, "Cookie", "SID=" + first.cookie());
        // A different cookie value means the idle session was dropped and a new one opened for the
        // same cookie.
        assertNotEquals(first.cookie(), later.cookie());
    }
}
