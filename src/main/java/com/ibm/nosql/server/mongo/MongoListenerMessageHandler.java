/*
 * Serves one accepted client socket using the Mongo wire format: it reads a 16-byte message
 * header, then the payload it announces, builds a Request from them, runs it, and writes the reply
 * back on the same socket. run() first calls configure() to wrap the socket streams, then loops,
 * with readMessageHeader() filling msgHeader and msgHeaderIndex and handleMessage() consuming and
 * resetting them. Read timeouts are routed through continueRead(), which weighs idle time, the
 * listener's active flag and thread interruption to decide whether to keep waiting. close() is
 * reachable from EOF, timeouts, errors and run()'s finally block, and an atomic flag makes its
 * teardown happen once.
 */
package com.ibm.nosql.server.mongo;

import com.ibm.arcs.basic.time.StopWatch;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolType;
import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.request.MessageHeader;
import com.ibm.nosql.request.Request;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.OnException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoListenerMessageHandler implements Runnable {
    private static final Logger logger = LoggerFactory
            .getLogger(MongoListenerMessageHandler.class);

    /**
     * Remains the value of remoteAddressPort when the socket reports no remote address.
     */
    private static final String DEFAULT_REMOTE_ADDRESS_PORT = "0.0.0.0:0";
    /**
     * All-zero template copied over msgHeader before each header read.
     */
    private static final byte[] EMPTY_MSG_HEADER = new byte[16];

    private final Session session;
    private final MongoListener listener;

    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private PrintStream printStream = null;

    private String remoteAddressPort = DEFAULT_REMOTE_ADDRESS_PORT;
    /**
     * Set by compareAndSet in close(), so concurrent or repeated close calls tear down only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * A value of zero or less disables idle checking in continueRead().
     */
    private final long idleTimeout;
    private final boolean idleTimeoutEnabled;
    private final StopWatch idleStopWatch = new StopWatch();

    /**
     * Receives the 16 header bytes; msgHeaderIndex counts how many have arrived and is set back to
     * 0 by handleMessage() once a full header is consumed.
     */
    private final byte[] msgHeader = new byte[16];
    private int msgHeaderIndex = 0;

    static {
        for (int i = 0; i < EMPTY_MSG_HEADER.length; i++) EMPTY_MSG_HEADER[i] = 0;
    }

    public MongoListenerMessageHandler (Socket socket, Session session, MongoListener listener) throws IOException {
        this.socket = socket;
        this.session = session;
        this.listener = listener;

        // Runs after this.listener is assigned because it logs the listener id.
        setRemoteHostInfo(session, socket);

        idleTimeout = listener.getListenerOptions().getListenerIdleTimeout();
        idleTimeoutEnabled = (idleTimeout > 0);

        // A failure to enable keep-alive is ignored and does not stop the connection.
        try {
            socket.setKeepAlive(true);
        }
        catch (SocketException ignore) { }
        // On close, lingers up to 10 seconds so pending reply bytes can still be sent.
        socket.setSoLinger(true, 10);
        // The read timeout makes blocked reads throw SocketTimeoutException periodically, which
        // gives continueRead() the chance to check idle time and listener shutdown.
        socket.setSoTimeout(listener.getListenerOptions().getListenerSocketReadTimeout());

        // Lets code that holds the session reach this handler through the "messageHandler"
        // property.
        session.setProperty("messageHandler", this);
    }

    Socket getSocket() { return socket; }
    InputStream getInputStream() { return inputStream; }
    OutputStream getOutputStream() { return outputStream; }
    Session getSession() { return session; }

    public void run() {
        try {
            session.updateContext();

            logger.debug("Connection from {} is running on {} (id : {})",
                    socket, Thread.currentThread(), Thread.currentThread().getId());

            // Must run before the loop, since inputStream and printStream stay null until
            // configure() sets them.
            configure();


            // Stops when a header cannot be completed (EOF, timeout decision or I/O error) or when
            // the session was closed, for example by a CLOSE_SESSION action.
            while (readMessageHeader() && !session.isClosed()) {
                handleMessage();
            }
        }
        catch (Exception exc) {
            logger.error("NOSQL_GENERIC_EXCEPTION: Error processing message", exc);
            close(false, exc);
        }
        catch (Throwable thr) {
            logger.error("NOSQL_GENERIC_EXCEPTION: Unexpected error processing message", thr);
            close(false, thr);
        }
        finally {
            // Also runs after the catch blocks have closed; the closed flag turns this second call
            // into a no-op.
            close(false, null);
        }

    }

    void configure() throws IOException {
        InputStream is = socket.getInputStream();
        // Wraps only unbuffered streams, so an already buffered socket stream is not buffered
        // twice.
        if (!(is instanceof BufferedInputStream)) {
            inputStream = new BufferedInputStream(is, listener.getListenerOptions()
                    .getListenerInputBufferSize());
        } else {
            inputStream = is;
        }

        OutputStream os = socket.getOutputStream();
        if (!(os instanceof BufferedOutputStream)) {
            outputStream = new BufferedOutputStream(os, listener.getListenerOptions()
                    .getListenerOutputBufferSize());
        } else {
            outputStream = os;
        }

        // No auto-flush: each reply is flushed explicitly after writing; PrintStream does not
        // throw IOException on write, so write failures do not reach the catch blocks.
        printStream = new PrintStream(outputStream, false);
    }

    private void setRemoteHostInfo(Session session, Socket socket) {
        if (socket != null) {
            InetAddress remoteAddress = socket.getInetAddress();
            if (remoteAddress != null) {
                session.setRemoteAddress(remoteAddress);
                session.setRemotePort(socket.getPort());

                remoteAddressPort = remoteAddress.getHostAddress() + ":" + socket.getPort();

                logger.info("connection accepted from: {} , sessionNumer: {} , listenerNumber: {}",
                            remoteAddressPort, session.getId(), listener.getListenerId());
            }
        }
    }



    protected boolean readMessageHeader() {
        System.arraycopy(EMPTY_MSG_HEADER, 0, msgHeader, 0, 16);

        if (msgHeaderIndex != 0) {
            logger.error("readMessageHeader was called with a non-zero index");
            // fallthrough anyway
        }

        int remaining = 16;
        // A single read may return fewer bytes than asked, e.g. 10 then 6, so the loop accumulates
        // until all 16 header bytes are present.
        while (msgHeaderIndex < 16) {
            try {
                int bytesRead = inputStream.read(msgHeader, msgHeaderIndex, remaining);
                // End of stream means the client disconnected; the handler closes itself and the
                // false result ends run()'s loop.
                if (bytesRead == -1) {
                    logger.info("client {} using thread {} disconnected", session.getRemoteAddress(), Thread.currentThread().getName());
                    close(false, null);
                    return false;
                }
                msgHeaderIndex += bytesRead;
                remaining -= bytesRead;
                session.getSessionStatus().network.bytesIn.addAndGet(bytesRead);
            } catch (SocketTimeoutException ste) {
                if (!continueRead(ste)) {
                    close(false, ste);
                    return false;
                }
            } catch (IOException ioe) {
                if (!continueRead(ioe)) {
                    logger.debug("Unable to finish reading the message header (listener shutdown/thread interrupted)");
                } else {
                    logger.error("Unable to finish reading the message header (socket issue)", ioe);
                }
                return false;
            } 
        }
        // Idle time is measured from the last complete header, so each full header restarts the
        // idle clock.
        idleStopWatch.reset();
        return true;
    }


    /**
     * Returns false, ending the current read, when idle checking is on and the stopwatch's elapsed
     * time exceeds idleTimeout, when the listener's active flag is cleared, or when the thread is
     * interrupted; otherwise the caller retries the read.
     */
    private boolean continueRead(Exception e) {
        if (idleTimeoutEnabled) {
            idleStopWatch.start(false);
            if (idleStopWatch.getElapsed() > idleTimeout) {
                logger.info("closing idle client socket on thread {}", Thread.currentThread().getName());
                return false;
            }
        }
        if ( !listener.active.get() )
            return false;

        if (Thread.currentThread().isInterrupted()) {
            return false;
        }

        return true;
    }


    private void handleMessage() throws Exception {
        // Runs only when readMessageHeader() collected all 16 bytes.
        if (msgHeaderIndex == 16) {
            session.getSessionStatus().network.numRequests.incrementAndGet();
            session.getResponseBuilder().reset();
            // Cleared before any early return or exception, so the next readMessageHeader() starts
            // at offset 0.
            msgHeaderIndex = 0;

            MessageHeader messageHeader = new MessageHeader(msgHeader);

            // if you don't have a payload, just return
            if (messageHeader.messageLength - 16 <= 0) {
                return;
            }
            // Checked before allocating the payload; this exception and any failure in readPayload
            // are outside the inner try, so they propagate to run() and close the connection.
            if (messageHeader.messageLength > session.getMaxMessageSize()) {
                throw new IOException(MessageFormat.format("The message length {0} exceeds the maximum of {1}",
                        messageHeader.messageLength, session.getMaxMessageSize()));
            }

            // For messageLength 100, this reads the 84 body bytes.
            byte[] payload = readPayload(inputStream, messageHeader.messageLength - 16);

            // The reply carries the client's requestId so the client can match it to its request.
            session.getResponseBuilder().setResponseTo(messageHeader.requestId);

            try {

                Request request = messageHeader.createRequest(session, payload);

                if ( logger.isDebugEnabled() ) {
                    logger.debug(request.toString());
                }

                ResponseWrapper response = request.process();

                if (request.isReplyNeeded()) {
                    byte[] bytes;

                    // A pending session error replaces the normal result: the builder's objects
                    // are cleared and only the error is sent.
                    if (session.hasPendingException()) {
                        ResponseBuilder responseBuilder = session.getResponseBuilder();
                        responseBuilder.clearObjects();

                    	responseBuilder.addError(session.getPendingException());
                        bytes = session.getResponseBuilder().toBytes();

                    } else {
                    	bytes = response.getResponse().toBytes();
                    }

                    printStream.write(bytes, 0, bytes.length);
                    printStream.flush();
                    session.getSessionStatus().network.bytesOut.addAndGet(bytes.length);
                }
            } catch(Exception re) {
                logger.error(re.getMessage(), re);

                OnException onException = listener.getListenerOptions().getListenerOnException();
                for (OnException.Action action : onException.getActions()) {

                    if (action.equals(OnException.Action.REPLY)) {
                        // An error reply is written only for opcodes whose protocol expects a
                        // reply.
                        if (messageHeader.opCode.isReplyRequired()) {

                            ResponseBuilder rb = session.getResponseBuilder();
                            rb.addError(re);

                            byte[] bytes = rb.toBytes();
                            printStream.write(bytes, 0, bytes.length);
                            printStream.flush();
                            session.getSessionStatus().network.bytesOut.addAndGet(bytes.length);
                        }
                    } else if (action.equals(OnException.Action.CLOSE_SESSION)) {

                        session.close();
                    } else if (action.equals(OnException.Action.SHUTDOWN_LISTENER)) {

                        // The listener is looked up from the session's "listener" property, and
                        // nothing happens if it is absent or not a Listener.
                        Object listenerObject = session.getProperty("listener");
                        if (listenerObject != null && listenerObject instanceof Listener) {
                            ((Listener) listenerObject).shutdownAndAwaitTermination(10);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts with a buffer no bigger than the input buffer size and doubles it as it fills, so a
     * large declared length is not allocated up front; e.g. length 100000 with size 8192 grows
     * 8192, 16384, 32768, 65536, then 100000, and the returned array is exactly length long.
     */
    private byte[] readPayload(InputStream in, int length) throws IOException {
        // The floor of 1 keeps the buffer non-empty so doubling always makes progress.
        int initialSize = Math.max(1, listener.getListenerOptions().getListenerInputBufferSize());
        byte[] buffer = new byte[Math.min(length, initialSize)];
        int offset = 0;
        while (offset < length) {
            if (offset == buffer.length) {
                // Doubling in long arithmetic avoids int overflow for large buffers before capping
                // at length.
                buffer = Arrays.copyOf(buffer, (int) Math.min((long) length, 2L * buffer.length));
            }
            int chunk = buffer.length - offset;
            fill(in, buffer, offset, chunk);
            offset += chunk;
        }
        return buffer;
    }

    /**
     * Reads exactly length bytes into output at offset, or throws IOException on end of stream.
     */
    private void fill(InputStream in, byte[] output, int offset, int length) throws IOException {
        int remaining = length;
        int localOffset = offset;
        while (remaining > 0) {
            try {
                int rc = in.read(output, localOffset, remaining);
                if (-1 == rc) {
                    throw new IOException("Unexpected EOF");
                }

                remaining -= rc;
                localOffset += rc;

                session.getSessionStatus().network.bytesIn.addAndGet(rc);
            } catch (SocketTimeoutException ste) {
                if (!continueRead(ste)) {
                    close(false, ste);
                }
            }
        }
    }

    public boolean isClosed() { return closed.get(); }

    public void close(boolean sendResponseBeforeClosing, Throwable cause) {
        // Only the first caller gets past this check; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            if(cause == null)
                logger.debug("Closing {}", socket);
            else
                logger.debug("Closing {}; {}", socket, cause);

            // Removes the session's status provider and notifies the listener once per connection.
            listener.getServerStatus().removeServerStatusProvider(session);
            listener.clientDisconnected();

            // When requested, flushes whatever the session's response builder holds before the
            // socket goes away; failures are printed and do not stop the close.
            if ( sendResponseBeforeClosing ) {
                try {
                    byte[] bytes = session.getResponseBuilder().toBytes();
                    printStream.write(bytes, 0, bytes.length);
                    printStream.flush();
                    session.getSessionStatus().network.bytesOut.addAndGet(bytes.length);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Each resource is closed independently, so a failure on one does not skip the others.
            if (null != inputStream) try { inputStream.close(); } catch (Exception ignore) { }
            if (null != outputStream) try { outputStream.close(); } catch (Exception ignore) { }
            if (null != socket) try { socket.close(); } catch (Exception ignore) { }

            // Idle JDBC connections are disposed here only for the THREAD_LOCAL pool type.
            if(session.getSessionOptions().getConnectionPoolProperties().getType().equals(ConnectionPoolType.THREAD_LOCAL)) {
                closeJdbcConnections();
            }

            // The session is closed last, after the streams and connections it relies on.
            session.close();
        }
    }


    /**
     * If using a (thread-local) ConnectionPoolType, we need to reclaim the straggler connections (if any) when
     * the socket closes.
     */
    private void closeJdbcConnections(){
        Connection connection = null;
        // Iterates over a copy of the session's database list, so changes to that list during
        // disposal do not affect the loop.
        List<DB> usedDBs = new ArrayList<DB>(session.getUsedDatabases());
        for (DB db : usedDBs) {
            if (db instanceof JdbcDB) {
                connection = ((JdbcDB) db).getIdleConnection();
                if (connection != null) {
                    WrappedConnection.dispose(connection);
                }
            }
        }
    }

    /**
     * Timeouts are ignored; other errors are logged at debug level if the socket is already closed
     * (a normal remote close) and at error level otherwise, and then the handler is closed.
     */
    public void error(IOException err) {
        if (! (err instanceof SocketTimeoutException)) {
            if (inputStream != null && socket.isClosed()) {
                logger.debug("Closing connection from remote host {}:{}", session.getRemoteAddress(), session.getRemotePort());
            } else {
                logger.error("Error reading message on {}; {}", this, err);
            }
            close(false, err);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);

        // The identity hash tells handler instances apart in logs.
        sb.append('[').append(getClass().getSimpleName());
        sb.append('@').append(System.identityHashCode(this));

        if (null != socket)
            sb.append(' ').append(socket.hashCode());
        else
            sb.append(" null");

        InetAddress remoteAddress = socket.getInetAddress();
        if (remoteAddress != null) {
            try {
                sb.append(" remote=").append(remoteAddress.getHostAddress()).append(':').append(socket.getPort());
            } catch (Exception ignore) { }
        }
        InetAddress localAddress = socket.getLocalAddress();
        if (localAddress != null) {
            try {
                sb.append(" local=").append(localAddress.getHostAddress()).append(':').append(socket.getLocalPort());
            } catch (Exception ignore) { }
        }
        // Byte totals come from the session's network counters, which the read and write paths
        // update.
        sb.append(" totalRead=").append(session.getSessionStatus().network.bytesIn.get());
        sb.append(" totalWritten=").append(session.getSessionStatus().network.bytesOut.get());
        sb.append(' ').append(inputStream);
        sb.append(' ').append(outputStream);
        sb.append(']');

        return sb.toString();
    }
}
