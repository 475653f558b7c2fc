/*
 * Serves one client socket by reading a 16-byte message header and then its payload over as many
 * partial reads as the socket yields. The progress is kept in fields, so a later call resumes
 * where the last one stopped. A completed payload becomes the current request, which
 * processCurrentRequest runs, answers on the buffered output stream and then clears, so the next
 * read expects a new header. run picks a loop by run mode, and reading, processing and closing all
 * synchronize on the handler. Teardown happens once, guarded by the closed flag, and releases
 * streams, socket, pooled connections and session.
 */
package com.ibm.nosql.server.mongo.polled;

import com.ibm.arcs.basic.time.StopWatch;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolType;
import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SharedDB;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.request.MessageHeader;
import com.ibm.nosql.request.NamespaceRequest;
import com.ibm.nosql.request.Request;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.LogUtil;
import com.ibm.nosql.server.OnException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolledMongoListenerMessageHandler implements Runnable {
	/**
	 * FOREVER polls until the handler is closed; SINGLE performs one read step and processes only
	 * if it completed a request; WHILE_MORE_DATA repeats while each read step completes a request
	 * and stops at the first that does not.
	 */
	public static enum RunMode {
		FOREVER, SINGLE, WHILE_MORE_DATA;
	}

	private static final Logger logger = LoggerFactory
			.getLogger(PolledMongoListenerMessageHandler.class);

	/**
	 * Kept as the address text when the socket reports no remote address.
	 */
	private static final String DEFAULT_REMOTE_ADDRESS_PORT = "0.0.0.0:0";

	private static final byte[] EMPTY_MSG_HEADER = new byte[16];

	private final Session session;
	private final PolledMongoListener listener;

	private final Socket socket;

	private final InputStream inputStream;
	private final OutputStream outputStream;

	private String remoteAddressPort = DEFAULT_REMOTE_ADDRESS_PORT;

	/**
	 * Switched to true only by close(boolean) through compareAndSet, so the teardown there runs at
	 * most once however many paths call close.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Read by run to choose which loop to enter.
	 */
	private RunMode runMode = RunMode.FOREVER;

	/**
	 * A configured value of zero or less disables idle closing in continueRead; idleStopWatch is
	 * reset whenever a read returns bytes.
	 */
	private final long idleTimeout;
	private final boolean idleTimeoutEnabled;
	private final StopWatch idleStopWatch = new StopWatch();

	/**
	 * Read progress: remainingBytes is what the current part still needs (16 for a header,
	 * messageLength minus 16 for a payload) and messageIndex is where the next read lands. For
	 * example, a header with messageLength 100 leaves 84; a read of 50 bytes moves messageIndex to
	 * 50 and remainingBytes to 34.
	 */
	private int remainingBytes = 16;
	private final byte[] msgHeader = new byte[16];
	private MessageHeader currentMessageHeader = null;
	private int messageIndex = 0;
	private byte[] messagePayload = null;

	/**
	 * Non-null means a complete request is waiting to be processed; readRequest reads nothing
	 * while it is set.
	 */
	private volatile Request currentRequest = null;
	/**
	 * True while run is executing; also settable from outside through setActive.
	 */
	private final AtomicBoolean active;

	static {
		// EMPTY_MSG_HEADER
		for (int i = 0; i < EMPTY_MSG_HEADER.length; i++)
			EMPTY_MSG_HEADER[i] = 0;
	}

	public PolledMongoListenerMessageHandler(Socket socket, Session session,
			PolledMongoListener listener) throws IOException {
		this.active = new AtomicBoolean(false);
		this.socket = socket;
		this.session = session;
		this.listener = listener;

		// Must follow the field assignments above, because setRemoteHostInfo logs
		// listener.getListenerId().
		setRemoteHostInfo(session, socket);

		idleTimeout = listener.getListenerOptions().getListenerIdleTimeout();
		idleTimeoutEnabled = idleTimeout > 0;

		// A keep-alive failure is ignored, but failures setting linger or the read timeout
		// propagate from the constructor.
		try {
			socket.setKeepAlive(true);
		} catch (SocketException e) {
		}
		socket.setSoLinger(true, 10);
		// With a read timeout, a blocked read ends with SocketTimeoutException, which readRequest
		// treats as a poll that found no data.
		socket.setSoTimeout(listener.getListenerOptions()
				.getListenerSocketReadTimeout());
		session.setProperty("messageHandler", this);

		// Streams are wrapped in buffers of the configured sizes unless already buffered, which is
		// why every write below is followed by flush.
		InputStream is = socket.getInputStream();
		if (!(is instanceof BufferedInputStream))
			inputStream = new BufferedInputStream(is, listener
					.getListenerOptions().getListenerInputBufferSize());
		else
			inputStream = is;

		OutputStream os = socket.getOutputStream();
		if (!(os instanceof BufferedOutputStream))
			outputStream = new BufferedOutputStream(os, listener
					.getListenerOptions().getListenerOutputBufferSize());
		else
			outputStream = os;

	}

	/**
	 * Records the peer address and port on the session and builds the "host:port" text; with no
	 * socket or no remote address nothing changes.
	 */
	private void setRemoteHostInfo(Session session, Socket socket) {
		if (socket != null) {
			InetAddress remoteAddress = socket.getInetAddress();

			if (remoteAddress != null) {
				session.setRemoteAddress(remoteAddress);
				session.setRemotePort(socket.getPort());

				remoteAddressPort = (remoteAddress.getHostAddress() + ':' + socket
						.getPort());

				logger.info(
						"connection accepted from: {} , sessionNumer: {} , listenerNumber: {}",
						remoteAddressPort, session.getId(), listener.getListenerId());
			}
		}
	}

	public Session getSession() {
		return session;
	}

	public synchronized void setRunMode(RunMode runMode) {
		this.runMode = runMode;
	}

	public synchronized RunMode getRunMode() {
		return runMode;
	}

	public boolean getActive() {
		return active.get();
	}

	public void setActive(boolean active) {
		this.active.set(active);
	}

	/**
	 * A request left over from an earlier run is processed before any new read; the finally
	 * returns the session's databases every time run exits, in any mode.
	 */
	@Override
	public void run() {
		try {
			active.set(true);
			if (currentRequest != null)
				processCurrentRequest();
			if (runMode.equals(RunMode.FOREVER)) {
				runForever();
			} else if (runMode.equals(RunMode.SINGLE)) {
				runOnce();
			} else
				runWhileMoreData();
		} finally {
			active.set(false);
			closeOpenDatabases();
		}
	}

	/**
	 * readRequest returns false for timeouts and partial reads, so the loop simply polls again;
	 * any error closes the handler, and the finally closes it on every exit.
	 */
	void runForever() {
		logger.debug("Connection from {} is running on {} (id : {})", socket,
				Thread.currentThread(), Thread.currentThread().getId());
		try {
			while (!isClosed()) {
				if (readRequest()) {
					processCurrentRequest();
				}
			}
		} catch (Exception exc) {
			logger.error("NOSQL_GENERIC_EXCEPTION\n{}\n{}",
					"Error processing message; ", LogUtil.getFullTrace(exc));
			close(exc);
		} catch (Throwable thr) {
			logger.error("NOSQL_GENERIC_EXCEPTION",
					"Unexpected error processing message; "
							+ LogUtil.getFullTrace(new Exception(thr)));
			close(new Exception(thr));
		} finally {
			close();
		}

	}

	/**
	 * If this single read step does not complete a request, nothing is processed and the handler
	 * stays open unless the read itself closed it.
	 */
	void runOnce() {
		if (readRequest()) {
			try {
				processCurrentRequest();
			} catch (Exception exc) {
				logger.error("NOSQL_GENERIC_EXCEPTION\n{}\n{}",
						"Error processing message; ", LogUtil.getFullTrace(exc));
				close(exc);
			} catch (Throwable thr) {
				logger.error("NOSQL_GENERIC_EXCEPTION",
						"Unexpected error processing message; "
								+ LogUtil.getFullTrace(new Exception(thr)));
				close(new Exception(thr));
			}
		}
	}

	/**
	 * Ends at the first read step that does not complete a request, including reads that fail
	 * after a processing error has closed the streams.
	 */
	void runWhileMoreData() {
		while (readRequest()) {
			try {
				processCurrentRequest();
			} catch (Exception exc) {
				logger.error("NOSQL_GENERIC_EXCEPTION\n{}\n{}",
						"Error processing message; ", LogUtil.getFullTrace(exc));
				close(exc);
			} catch (Throwable thr) {
				logger.error("NOSQL_GENERIC_EXCEPTION",
						"Unexpected error processing message; "
								+ LogUtil.getFullTrace(new Exception(thr)));
				close(new Exception(thr));
			}
		}
	}

	/**
	 * Performs one read for the header and, once the header is whole, one read for the payload;
	 * returns true only when a payload completes in this call.
	 */
	protected synchronized boolean readRequest() {
		if (currentRequest != null)
			return false;

		// Read request header
		if (currentMessageHeader == null) {
			try {
				assert msgHeader != null;
				// The read may return fewer bytes than asked; the shortfall stays in
				// remainingBytes for the next call.
				int bytesRead = inputStream.read(msgHeader, messageIndex,
						remainingBytes);
				if (bytesRead == -1) { // EOF
					logger.info("client {} using thread {} disconnected",
							session.getRemoteAddress(), Thread
									.currentThread().getName());
					close();
					return false;
				}
				messageIndex += bytesRead;
				remainingBytes -= bytesRead;
				session.getSessionStatus().network.bytesIn
						.addAndGet(bytesRead);
				// The idle clock restarts only when data actually arrived.
				if (bytesRead > 0) {
					idleStopWatch.reset();
				}

				if (remainingBytes == 0) {
					currentMessageHeader = new MessageHeader(msgHeader);
					messageIndex = 0;
					// Payload size is the declared total minus the header; a length of 16 or less
					// (for example 16 gives 0) discards the message and resets to expect a fresh
					// header.
					remainingBytes = currentMessageHeader.messageLength
							- 16;
					if (remainingBytes <= 0) {
						currentMessageHeader = null;
						remainingBytes = 16;
						messageIndex = 0;
						return false;
					}
					// The limit applies to the full declared length including the header, and an
					// oversized message closes the connection.
					if (currentMessageHeader.messageLength > session.getMaxMessageSize()) {
						close(new IOException(MessageFormat.format(
								"The message length {0} exceeds the maximum of {1}",
								currentMessageHeader.messageLength, session.getMaxMessageSize())));
						return false;
					}
				} else
					return false;
			} catch (SocketTimeoutException e) {
				// A timeout returns false so the caller polls again, unless continueRead decides
				// the connection should end, in which case it is closed.
				if (!continueRead(e)) {
					close(e);
					return false;
				}

				return false;
			} catch (IOException e) {
				// continueRead returns false for any exception other than a timeout, so these
				// errors close the handler after logging the read progress.
				if (!continueRead(e)) {
					String info = MessageFormat
							.format("msgHeader: {0} , messageIndex: {1} , remainingBytes: {2}",
									msgHeader, messageIndex, remainingBytes);
					logger.debug(
							"Unable to finish reading the message header (listener shutdown/thread interrupted) "
									+ info, e);
					close(e);
				} else
					logger.error(
							"Unable to finish reading the message header (socket issue)",
							e);
				return false;
			}
		}

		// Read payload
		if (currentMessageHeader != null) {
			// Allocated once at the start of a payload, when remainingBytes still equals the full
			// payload length; later calls fill it from messageIndex.
			if (messagePayload == null)
				messagePayload = new byte[remainingBytes];

			try {
				int bytesRead = inputStream.read(messagePayload, messageIndex,
						remainingBytes);

				if (bytesRead == -1) { // EOF
					logger.info("client {} using thread {} disconnected",
							session.getRemoteAddress(), Thread
									.currentThread().getName());
					close();
					return false;
				}
				messageIndex += bytesRead;
				remainingBytes -= bytesRead;
				session.getSessionStatus().network.bytesIn
						.addAndGet(bytesRead);
				if (bytesRead > 0) {
					idleStopWatch.reset();
				}

				// The shared response builder is reset and tied to this header's requestId before
				// the request is built. currentMessageHeader is left set because
				// processCurrentRequest reads its requestId and opCode and clears it afterwards.
				if (remainingBytes == 0) {
					session.getSessionStatus().network.numRequests
							.incrementAndGet();
					// Reset the response and get ready for queries
					session.getResponseBuilder().reset();
					session.getResponseBuilder().setResponseTo(
							currentMessageHeader.requestId);
					currentRequest = currentMessageHeader.createRequest(
							session, messagePayload);
					messageIndex = 0;
					remainingBytes = 16;
					messagePayload = null;
					return true;
				} else
					return false;
			} catch (SocketTimeoutException e) {
				if (!continueRead(e)) {
					close(e);
					return false;
				}

				return false;
			} catch (IOException e) {
				if (!continueRead(e)) {
					logger.debug("Unable to finish reading the message header "
							+ "(listener shutdown/thread interrupted)");
					close(e);
				} else
					logger.error(
							"Unable to finish reading the message header (socket issue)",
							e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Runs the waiting request and, when it needs a reply, writes either its response or, if the
	 * session holds a pending exception, an error built from the cleared response builder.
	 */
	protected synchronized void processCurrentRequest() {

		if (currentRequest == null)
			return;
		try {
			if (logger.isDebugEnabled())
				logger.debug(currentRequest.toString());

			session.getResponseBuilder().setResponseTo(
					currentMessageHeader.requestId);
			// A shared database is bound to this session only while the request runs and is
			// unbound in the finally below.
			if (currentRequest instanceof NamespaceRequest) {
				DB db = ((NamespaceRequest) currentRequest).getDB();
				if (db instanceof SharedDB)
					((SharedDB) db).setSession(session);
			}
			ResponseWrapper response = currentRequest.process();

			if (currentRequest.isReplyNeeded()) {
				byte[] bytes;

				if (session.hasPendingException()) {
					ResponseBuilder responseBuilder = session
							.getResponseBuilder();
					responseBuilder.clearObjects();
					responseBuilder.addError(session.getPendingException());
					bytes = session.getResponseBuilder().toBytes();
				} else
					bytes = response.getResponse().toBytes();
				outputStream.write(bytes, 0, bytes.length);
				outputStream.flush();
				session.getSessionStatus().network.bytesOut
						.addAndGet(bytes.length);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			OnException onException = listener.getListenerOptions()
					.getListenerOnException();

			for (OnException.Action action : onException.getActions()) {
				if (action.equals(OnException.Action.REPLY)) {
					if (currentMessageHeader.opCode.isReplyRequired()) {
						// create an error response, and send it back to the
						// client.
						ResponseBuilder rb = session.getResponseBuilder();
						rb.addError(e);
						byte[] bytes = rb.toBytes();
						try {
							outputStream.write(bytes, 0, bytes.length);
							outputStream.flush();
						} catch (IOException ie) {
						}
						session.getSessionStatus().network.bytesOut
								.addAndGet(bytes.length);
					}
				} else if (action
						.equals(OnException.Action.CLOSE_SESSION)) {
					session.close();
				} else if (action
						.equals(OnException.Action.SHUTDOWN_LISTENER)) {
					Object listenerObject = session.getProperty("listener");

					if ((listenerObject != null)
							&& (listenerObject instanceof Listener)) {
						Listener listener = (Listener) listenerObject;
						listener.shutdownAndAwaitTermination(10);
					}
				}
			}
		} finally {
			// Errors while unbinding are swallowed so the reset below always runs, leaving
			// readRequest to start on a new header whether processing succeeded or failed.
			try {
				if (currentRequest instanceof NamespaceRequest) {
					DB db = ((NamespaceRequest) currentRequest).getDB();
					if (db instanceof SharedDB) {
						((SharedDB) db).unsetSession();
					}
				}
			} catch (Exception e) {
			}
			currentMessageHeader = null;
			currentRequest = null;
			messageIndex = 0;
			messagePayload = null;
			remainingBytes = 16;
		}
	}

	/**
	 * Decides whether a read failure should be retried: false once idle time exceeds idleTimeout
	 * (when enabled), when the listener is inactive, when the thread is interrupted, or for any
	 * exception other than a socket timeout.
	 */
	private synchronized boolean continueRead(Exception e) {
		if (idleTimeoutEnabled) {
			idleStopWatch.start(false);
			if (idleStopWatch.getElapsed() > idleTimeout) {
				logger.info("closing idle client socket on thread {}",
						Thread.currentThread().getName());
				return false;
			}
		}

		if (!listener.active.get())
			return false;

		if (Thread.currentThread().isInterrupted())
			return false;

		if (e instanceof SocketTimeoutException)
			return true;
		return false;
	}

	public boolean isClosed() {
		return closed.get();
	}

	/**
	 * Both this and close(Throwable) delegate to close(false), so no pending response is sent; the
	 * throwable is only logged.
	 */
	public synchronized void close() {
		logger.debug("Closing {}", socket);

		close(false);
	}

	protected synchronized void close(Throwable throwable) {
		logger.debug("Closing {}; {}", socket, throwable);

		close(false);
	}

	/**
	 * Order: deregister from server status and notify the listener, optionally flush the builder's
	 * current content, close input, output and socket (each failure ignored), dispose idle JDBC
	 * connections for thread-local pools, and close the session last.
	 */
	public synchronized void close(boolean sendResponseBeforeClosing) {
		if (closed.compareAndSet(false, true)) {
			listener.getServerStatus().removeServerStatusProvider(session);
			listener.clientDisconnected(this);

			if (sendResponseBeforeClosing) {
				try {
					byte[] bytes = session.getResponseBuilder().toBytes();
					outputStream.write(bytes, 0, bytes.length);
					outputStream.flush();
					session.getSessionStatus().network.bytesOut
							.addAndGet(bytes.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}

			if (null != socket) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}

			if (session.getSessionOptions().getConnectionPoolProperties()
					.getType().equals(ConnectionPoolType.THREAD_LOCAL)) {
				closeJdbcConnections();
			}

			session.close();
		}
	}

	/**
	 * Closes each database the session used and hands it back to the session; called from run's
	 * finally.
	 */
	private void closeOpenDatabases() {
		for (DB db : session.getUsedDatabases()) {
			db.close();
			session.returnDB(db);
		}
	}

	// disposes the idle JDBC connections held when the connection pool
	// is thread-local
	private void closeJdbcConnections() {
		Connection connection = null;
		// Iterates a copy of the session's used-database list; only JDBC databases holding an idle
		// connection have it disposed.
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
	 * Socket timeouts are ignored; other errors are logged at debug level if the socket is already
	 * closed, otherwise at error level, and then close the handler.
	 */
	public synchronized void error(IOException err) {
		if (err instanceof SocketTimeoutException)
			return;

		if ((inputStream != null) && socket.isClosed()) {
			logger.debug("Closing connection from remote host {}:{}",
					session.getRemoteAddress(), session.getRemotePort());
		} else {
			logger.error("Error reading message on {}; {}", this, err);
		}

		close(err);
	}

	@Override
	public String toString() {
		// Builds a diagnostic string with the identity hash, the socket hash, remote and local
		// endpoints, byte counters and the two streams; address lookups that fail are skipped.
		StringBuilder sb = new StringBuilder(32);

		sb.append('[').append(getClass().getSimpleName());
		sb.append('@').append(System.identityHashCode(this));

		if (null != socket) {
			sb.append(' ').append(socket.hashCode());
		} else
			sb.append(" null");

		InetAddress remoteAddress = socket.getInetAddress();
		if (remoteAddress != null)
			try {
				sb.append(" remote=").append(remoteAddress.getHostAddress())
						.append(':').append(socket.getPort());
			} catch (Exception e) {
			}

		InetAddress localAddress = socket.getLocalAddress();
		if (localAddress != null)
			try {
				sb.append(" local=").append(localAddress.getHostAddress())
						.append(':').append(socket.getLocalPort());
			} catch (Exception e) {
			}

		sb.append(" totalRead=").append(
				session.getSessionStatus().network.bytesIn.get());
		sb.append(" totalWritten=").append(
				session.getSessionStatus().network.bytesOut.get());

		sb.append(' ').append(inputStream);
		sb.append(' ').append(outputStream);
		sb.append(']');

		return sb.toString();
	}

}
