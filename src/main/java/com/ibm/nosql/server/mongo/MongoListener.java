/*
 * Accepts client TCP connections on a configured host and port in its own thread, wraps each in a
 * session and message handler, and runs the handler on a worker pool whose size and queue come
 * from the listener options. The accept loop in run keeps going while the shared active flag is
 * true; stopListener and the Shutdown thread clear that flag, notify waiters on it and shut the
 * pools down. Connection counters in the ServerStatus rise on each accept and fall again when
 * session or handler creation fails. When the worker pool rejects a task, the rejection handler
 * moves it to a one-thread admin pool if the client comes from the configured admin address;
 * otherwise it sends the client an error and closes it.
 */
package com.ibm.nosql.server.mongo;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ListenerOptions;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerManager;
import com.ibm.nosql.server.ListenerUtils;
import com.ibm.nosql.server.OnException;
import com.ibm.nosql.server.ServerStatus;
import com.ibm.nosql.util.InternalClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoListener extends Thread implements Listener {
	private static final Logger logger = LoggerFactory
			.getLogger(MongoListener.class);

	private final Integer listenerId;
	private final ListenerOptions options;
	private final ThreadPoolExecutor pool;
	private final ExecutorService adminPool;
	/**
	 * Holds the connection counters used by the rejection messages; createPool seeds available
	 * with the core pool size.
	 */
	private final ServerStatus serverStatus = new ServerStatus();
	/**
	 * Doubles as the monitor for wait/notify in StayAlive; once it is false the accept loop ends,
	 * at most one accept timeout later.
	 */
	protected final AtomicBoolean active = new AtomicBoolean(true);
	private volatile boolean running = false;
	// The monitor thread never terminates, so it stays disabled
	private boolean startMonitorThread = false;

	/**
	 * The listener thread gets its own group, and worker threads join that group unless a security
	 * manager supplies one. options must be assigned before createPool, because createPool reads
	 * the keep-alive time from this.options.
	 */
	MongoListener(int listenerId, ListenerOptions options) {
		super(new ThreadGroup("MongoListener-" + listenerId), "MongoListener-"
				+ listenerId);
		this.listenerId = listenerId;
		this.options = options;
		this.pool = createPool(options);
		// A null admin pool means rejected clients are always refused, whatever their address.
		if (options.isListenerPoolAdminEnabled()) {
			adminPool = Executors
					.newFixedThreadPool(1, new MongoListenerThreadFactory());
		} else {
			adminPool = null;
		}
	}

	@Override
	public String getThreadName() {
		return this.getName();
	}

	@Override
	public void startListener() {
		this.start();
	}

	@Override
	public void stopListener() {
		// notifyAll needs the monitor of active, and it wakes any StayAlive thread waiting on it.
		synchronized (this.active) {
			this.active.set(false);
			this.active.notifyAll();
		}
		ListenerManager.removeListener(this.getListenerId());
		// The shared clock is stopped only when this was the last registered listener.
		if (ListenerManager.getListeners().size() == 0) {
			InternalClock.stop();
		}
		// shutdown refuses new tasks but lets queued and running handlers finish.
		this.pool.shutdown();
		if (this.adminPool != null) {
			this.adminPool.shutdown();
		}
		this.serverStatus.uptime.stop();
	}

	@Override
	public ServerStatus getServerStatus() {
		return this.serverStatus;
	}

	@Override
	public Integer getListenerId() {
		return this.listenerId;
	}

	@Override
	public ListenerOptions getListenerOptions() {
		return this.options;
	}

	private ThreadPoolExecutor createPool(ListenerOptions settings) {
		ThreadPoolExecutor tpe = null;

		// Zero hands each task straight to a thread, so threads grow to the maximum and the next
		// task is rejected. A negative size queues without limit, so threads never exceed core. A
		// bounded queue fills after core: with core 4, max 8 and queue 10, tasks 5-14 wait, tasks
		// 15-18 add threads, and task 19 is rejected.
		if (settings.getListenerPoolQueueSize() == 0) {
			// core size, max size, timeout
			tpe = new ThreadPoolExecutor(settings.getListenerPoolSizeCore(),
					settings.getListenerPoolSizeMaximum(),
					this.options.getListenerPoolKeepAliveTime(),
					TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>(true),
					new MongoListenerThreadFactory(),
					new MyRejectedExecutionHandler());
		} else if (settings.getListenerPoolQueueSize() < 0) {
			// unbounded queue, max size ignored
			tpe = new ThreadPoolExecutor(settings.getListenerPoolSizeCore(),
					settings.getListenerPoolSizeMaximum(),
					this.options.getListenerPoolKeepAliveTime(),
					TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
					new MongoListenerThreadFactory(),
					new MyRejectedExecutionHandler());
		} else {
			// bounded queue
			tpe = new ThreadPoolExecutor(settings.getListenerPoolSizeCore(),
					settings.getListenerPoolSizeMaximum(),
					this.options.getListenerPoolKeepAliveTime(),
					TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(
							settings.getListenerPoolQueueSize(), true),
					new MongoListenerThreadFactory(),
					new MyRejectedExecutionHandler());
		}

		// Seeded from core size, not maximum, so available goes negative once more clients than
		// core are connected.
		this.serverStatus.connections.available.set(settings
				.getListenerPoolSizeCore());
		return tpe;
	}

	private class MongoListenerThreadFactory implements ThreadFactory {
		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;

		MongoListenerThreadFactory() {
			SecurityManager s = System.getSecurityManager();
			this.group = (s != null) ? s.getThreadGroup() : MongoListener.this
					.getThreadGroup();
			this.namePrefix = "MongoListener-" + MongoListener.this.listenerId
					+ "-thread-";
		}

		@Override
		public Thread newThread(Runnable r) {
			// A stack size of 0 leaves the platform default; names run prefix-1, prefix-2 and so
			// on.
			Thread t = new Thread(this.group, r, this.namePrefix
					+ this.threadNumber.getAndIncrement(), 0);
			// New threads inherit daemon status and priority from their creator, so both are reset
			// here.
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			if (t.getPriority() != Thread.NORM_PRIORITY) {
				t.setPriority(Thread.NORM_PRIORITY);
			}
			return t;
		}
	}

	private class MyRejectedExecutionHandler implements
			RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable runnable,
				ThreadPoolExecutor executor) {
			// only clients from the configured admin address may use the
			// administrator pool
			if (adminPool != null
					&& runnable instanceof MongoListenerMessageHandler) {
				MongoListenerMessageHandler mlmh = (MongoListenerMessageHandler) runnable;
				InetAddress remoteAddr = mlmh.getSession().getRemoteAddress();
				if (remoteAddr != null
						&& (remoteAddr.getHostAddress().equals(options
								.getListenerAdminIpAddress()))) {
					adminPool.submit(mlmh);
					return;
				}
			}

			logger.error("Unable to schedule {} for execution\nServer Status: {}",
					runnable, ServerStatus
							.createStatusDocument(serverStatus).toString());
			try {
				// run submits only message handlers, so tasks that come from the accept loop pass
				// this cast.
				MongoListenerMessageHandler handler = (MongoListenerMessageHandler) runnable;
				handler.configure();
				ResponseBuilder rb = handler.getSession().getResponseBuilder();
				String message = MessageFormat
						.format("Rejecting client. (Unable to schedule) Connection Info: current={0}, available={1} ",
								serverStatus.connections.current.get(),
								serverStatus.connections.available
										.get());
				// Error code 1; close(true, null) then ends the client's connection.
				rb.addErrorMessage(message, message, 1);
				handler.close(true, null);
			} catch (IOException e) {
				logger.error("Unable to send rejection message to client", e);
			}
		}
	}

	@Override
	public void run() {
		// Returns early only if an earlier run already opened the server socket.
		if (this.running) {
			logger.info("JSON server was already started");
			return;
		}

		// Start new Monitor thread
		if (startMonitorThread) {
			Thread monitorThread = new Thread(new ListenerMonitor());
			monitorThread.start();
		}
		ServerSocket serverSocket = null;

		try {
			String hostName = this.options.getListenerHostName();
			InetAddress listenerInetAddr = ListenerUtils
					.hostnameToInetAddress(hostName);
			serverSocket = this.options.getServerSocketFactory()
					.createServerSocket(this.options.getListenerPort(),
							this.options.getListenerSocketBacklog(),
							listenerInetAddr);
			// The timeout makes accept return periodically with SocketTimeoutException, so active
			// is checked again.
			serverSocket.setSoTimeout(this.options
					.getListenerSocketAcceptTimeout());

			logger.info("JSON server listening on port: {}, {}",
					this.options.getListenerPort(),
					serverSocket.getInetAddress());
		} catch (IOException e) {
			logger.error("JSON server could not listen on port: {}",
					this.options.getListenerPort());
			// A failed bind ends this thread with an unchecked exception, and running stays false.
			throw new RuntimeException(MessageFormat.format(
					"Unable to start listener {0}", this.listenerId), e);
		}

		this.running = true;
		Socket socket = null;
		Session session = null;
		MongoListenerMessageHandler messageHandler = null;

		while (this.active.get()) {
			socket = null;
			try {
				// must be in loop since socket time out could occur
				// do not create session var here, move down after
				// accept() is returned
				socket = serverSocket.accept();

				// begin initializing session and message handler
				session = null;
				messageHandler = null;

				logger.info("connection accepted from {}:{}", socket
						.getInetAddress().toString(), socket.getPort());
				// Increment our client connection counts
				clientConnected();
				// Counters were raised before this point, so each failure path below calls
				// clientDisconnected to undo them.
				try {
					session = this.createNewSession();
				} catch (Exception e) {
					clientDisconnected();
					logger.error("Unable to create new session", e);
					if (socket != null) {
						socket.close();
					}
					// With SHUTDOWN_LISTENER set, a runtime exception leaves run and ends the
					// accept thread. Checked exceptions, or the action not being set, only skip to
					// the next accept.
					if (this.options.getListenerOnException().getActions()
							.contains(OnException.Action.SHUTDOWN_LISTENER)) {
						// unsure if this a checked or unchecked exception
						if (e instanceof RuntimeException) {
							throw (RuntimeException) e;
						}
					}
					continue;
				}

				// These checks run only when assertions are enabled.
				assert (socket != null);
				assert (session != null);
				assert (messageHandler == null);

				try {
					messageHandler = new MongoListenerMessageHandler(socket,
							session, this);
				} catch (Exception e) {
					clientDisconnected();
					logger.error("Unable to create message handler for session",
							e);
					if (session != null) {
						session.close();
					}

					if (socket != null) {
						socket.close();
					}
					if (this.options.getListenerOnException().getActions()
							.contains(OnException.Action.SHUTDOWN_LISTENER)) {
						if (e instanceof RuntimeException) {
							throw (RuntimeException) e;
						}
					}

					continue;
				}

				assert (socket != null);
				assert (session != null);
				assert (messageHandler != null);

				try {
					// The session is registered with the status before execution, so its details
					// appear in status documents.
					this.serverStatus.addServerStatusProvider(session);
					pool.execute(messageHandler);
				} catch (RejectedExecutionException e) {
					logger.error("Unable to schedule thread for new session", e);
					if (messageHandler != null) {
						ResponseBuilder rb = session.getResponseBuilder();
						String message = MessageFormat
								.format("Rejecting client. (Unable to schedule) Connection Info: current={0}, available={1} ",
										serverStatus.connections.current.get(),
										serverStatus.connections.available.get());
						rb.addErrorMessage(message, null, 1);
						messageHandler.close(true, null);
					}

					// SHUTDOWN_LISTENER rethrows the rejection, ending the accept loop; without it
					// the loop keeps accepting.
					if (this.options.getListenerOnException().getActions()
							.contains(OnException.Action.SHUTDOWN_LISTENER)) {
						throw e;
					}
				}
			} catch (java.net.SocketTimeoutException e) {
				// Ignore this one so we can monitor active state
			} catch (IOException e) {
				// Any other accept failure stops the listener, which clears active and ends the
				// loop.
				logger.error("Unable to accept socket", e);
				this.stopListener();
			}
		}

		try {
			// Errors while closing the server socket are ignored.
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	protected Session createNewSession() throws UnknownHostException {
		// Storing the listener and its id on the session lets later code find the listener that
		// owns it.
		Session session = SessionManager.getInstance().newSession(this.options);
		session.setProperty("listener", this);
		session.setProperty("listenerId", this.listenerId);
		return session;
	}

	protected void clientConnected() {
		// With core 10, three accepts give current 3, available 7 and totalCreated 3.
		this.serverStatus.connections.current.incrementAndGet();
		this.serverStatus.connections.available.decrementAndGet();
		this.serverStatus.connections.totalCreated.incrementAndGet();
	}

	protected void clientDisconnected() {
		// totalCreated is not lowered, so it counts every accepted connection.
		this.serverStatus.connections.current.decrementAndGet();
		this.serverStatus.connections.available.incrementAndGet();
	}

	/**
	 * Blocks its caller until active turns false; interrupts are swallowed and the wait resumes.
	 */
	public class StayAlive implements Runnable {
		@Override
		public void run() {
			synchronized (active) {
				while (active.get()) {
					try {
						active.wait();
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	}

	/**
	 * Prints open databases once a second while active is true.
	 */
	class ListenerMonitor implements Runnable {
		@Override
		public void run() {
			boolean continueMonitoring = true;
			try {
				while (continueMonitoring) {
					synchronized (active) {
						if (active.get()) {
							SessionManager.getInstance().printOpenDatabases();
						}
					}
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The work runs on a separate thread, so the caller returns at once.
	 */
	protected void shutdown(int waitTime) {
		Shutdown shutdownThread = new Shutdown(waitTime);
		shutdownThread.start();
	};

	@Override
	public synchronized DBObject shutdownAndAwaitTermination(int waitTime) {
		logger.info("NOSQL_WIRE_LISTENER_SHUTDOWN_REQUEST");
		final BasicDBObject response = new BasicDBObject();

		response.put("errmsg",
				"The IBM NoSQL Wire Listener - shutdown is successful.");

		response.put("ok", Double.valueOf(1));

		stopListener();
		shutdown(waitTime);

		return response;
	}

	private class Shutdown extends Thread {
		int waitTime;

		public Shutdown(int waitTime) {
			this.waitTime = waitTime;
		}

		@Override
		public void run() {
			this.yield();
			try {
				synchronized (active) {
					active.set(false);
					active.notifyAll();
				}

				// Disable new tasks from being submitted
				pool.shutdown();
				if (adminPool != null) {
					adminPool.shutdown();
				}
				// Close all open sessions
				SessionManager.getInstance().closeAllSessions();

				// Wait a while for existing tasks to terminate
				if (!pool.awaitTermination(waitTime, TimeUnit.SECONDS)) {
					// Handlers still running after waitTime seconds are interrupted; the whole
					// wait can last up to twice waitTime, for example 10 seconds when waitTime is
					// 5.
					pool.shutdownNow(); // Cancel currently executing tasks
					if (adminPool != null) {
						adminPool.shutdownNow();
					}
					// Wait a while for tasks to respond to being cancelled
					if (!pool.awaitTermination(waitTime, TimeUnit.SECONDS)) {
						System.err.println("Pool did not terminate");
					}
				}
				// Close ALL open sessions
				SessionManager.getInstance().closeAllSessionsNow();

			} catch (InterruptedException ie) {

				// (Re-)Cancel if current thread also interrupted
				pool.shutdownNow();
				// Reached if this thread is interrupted while waiting; both pools are cancelled at
				// once.
				if (adminPool != null) {
					adminPool.shutdownNow();
				}

				// Preserve interrupt status
				Thread.currentThread().interrupt();
				return;
			} catch (Throwable t) {
				// Other failures stop the shutdown quietly and are logged only at debug level.
				if (logger.isDebugEnabled())
					logger.debug(t.getMessage());
				return;
			} finally {
				logger.info("Exiting Listener");
			}
		}
	}
}
