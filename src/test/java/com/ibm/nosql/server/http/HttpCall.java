/*
 * Gives the HTTP tests two ways to send a request and one way to start a listener. send goes
 * through HttpURLConnection and keeps the connection, so headers and cookies can be read
 * afterwards; raw writes the request by hand over a socket and returns the status line, headers
 * and body as one string. Both read the reply through read. start runs ListenerCLI.start, finds
 * the new listener by port in ListenerManager and returns only once the port accepts connections;
 * properties builds the property set start expects.
 */
package com.ibm.nosql.server.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.LoggerFactory;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerCLI;
import com.ibm.nosql.server.ListenerManager;

/**
 * One HTTP exchange with a listener under test, and the start of a listener as ListenerCLI -start
 * does it.
 */
final class HttpCall {

    /**
     * status and body are filled once by send; connection is kept so that header and cookie can
     * read response headers later.
     */
    final int status;
    final HttpURLConnection connection;
    final String body;

    private HttpCall(int status, HttpURLConnection connection, String body) {
        this.status = status;
        this.connection = connection;
        this.body = body;
    }

    String header(String name) {
        return connection.getHeaderField(name);
    }

    /** The value of the session cookie the listener set, e.g. "abc" from "SID=abc; HttpOnly". */
    String cookie() {
        String setCookie = header("Set-Cookie");
        // Takes the text after the first '=' up to the first ';': SID=abc; HttpOnly gives abc.
        return setCookie == null ? null : setCookie.substring(setCookie.indexOf('=') + 1).split(";")[0];
    }

    /** Sends a request; headers come in name, value pairs. */
    static HttpCall send(String method, String url, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a test sees a 3xx status itself.
        connection.setInstanceFollowRedirects(false);
        // (not form data, which debug logging of the request would read away)
        connection.setRequestProperty("Content-Type", "application/json");
        // headers must hold an even number of entries, read as name then value.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // setDoOutput must come before getOutputStream, and the stream closes before
            // getResponseCode, so the body is fully sent first.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // From 400 upward getInputStream throws, so the error stream is read; it can be null when
        // there is no body, which gives an empty string.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new HttpCall(status, connection, in == null ? "" : read(in));
    }

    /** Sends a WebDAV request (methods HttpURLConnection refuses) and answers the whole response. */
    static String raw(int port, String method, String path, String body, String... headers) throws IOException {
        // With no body, Content-Length is still sent, as 0.
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n");
        for (int i = 0; i < headers.length; i += 2) {
            request.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
        }
        // Connection: close makes the server end the connection after replying, which is what lets
        // read stop at end of stream.
        request.append("Content-Length: " + content.length + "\r\nConnection: close\r\n\r\n");
        try (Socket socket = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            return read(socket.getInputStream());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read reports end of stream; each chunk is kept as bytes and decoded only
        // once at the end, so a UTF-8 character split across chunks stays whole.
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Starts a listener from properties through ListenerCLI.start and answers it. */
    static Listener start(Properties properties) {
        ListenerCLI.start(new BaseOptions.Builder(properties).build(), LoggerFactory.getLogger(HttpCall.class));
        // The port is read back from the properties to find the listener that was just started.
        int port = Integer.parseInt(properties.getProperty("listener.port"));
        for (Listener listener : ListenerManager.getListeners()) {
            if (listener.getListenerOptions().getListenerPort() == port) {
                // The wait starts only once the listener is registered; if none is on the port,
                // start throws instead.
                awaitListening(port);
                return listener;
            }
        }
        throw new IllegalStateException("no listener on port " + port);
    }

    /** The listener binds its port on its own thread: wait until it accepts connections. */
    private static void awaitListening(int port) {
        // Tries up to 100 times, 100 ms apart, about ten seconds, then returns without error even
        // if the port never opened; an interrupt also ends the wait. A connection that opens is
        // closed at once and counts as ready.
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket socket = new java.net.Socket("localhost", port)) {
                return;
            } catch (java.io.IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    static Properties properties(String type, int port, String server) {
        Properties properties = new Properties();
        // The JDBC URL is the same for every caller; only the INFORMIXSERVER name varies.
        properties.setProperty("url", "jdbc:informix-sqli://localhost:28099/sysmaster:INFORMIXSERVER=" + server);
        properties.setProperty("listener.type", type);
        properties.setProperty("listener.port", Integer.toString(port));
        // Binds to localhost, the host that send URLs and raw sockets connect to.
        properties.setProperty("listener.hostName", "localhost");
        return properties;
    }
}
