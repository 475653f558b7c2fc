package com.ibm.nosql.server.mongo.polled;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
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
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON Server that listens to connections on a socket port and assigns each
 * client connection a new JSON session.
 * 
 */
@SuppressWarnings("restriction")
public class PolledMongoListener extends Thread implements Listener {

  private static final Logger        logger                    = LoggerFactory.getLogger(PolledMongoListener.class);
  private static final String        THREAD_PREFIX             = "PolledMongoListener-";

  private final Integer              listenerId;
  private final BaseOptions          options;

  private final ExecutorService      activePool;
  private final ExecutorService      adminPool;
  private final ExecutorService      pollingPool;
  private final ExecutorService      processingPool;

  private final ServerStatus         serverStatus              = new ServerStatus();
  protected final AtomicBoolean      active                    = new AtomicBoolean(true);
  private volatile boolean           running                   = false;
  private boolean                    startMonitorThread        = false;

  static final int                   NUMBER_OF_POLL_THREADS    = 10;

  private final List<List<PolledMongoListenerMessageHandler>> pollingPoolMessageHandlers = new ArrayList<List<PolledMongoListenerMessageHandler>>();

  /**
   * <p>
   * Construct a listener with a server id and
   * {@link BaseOptions option settings}.
   * </p>
   * 
   * @param listenerId
   *          is a unique identifier for the new listener
   * 
   * @param options
   *          the {@link BaseOptions load parameters} for the listener
   */
  PolledMongoListener(final int listenerId, final BaseOptions options) {
    // Each listener gets its own thread group. The pool thread factories place their threads in it
    // when no security manager is installed.
    super(new ThreadGroup(THREAD_PREFIX + listenerId), THREAD_PREFIX + listenerId);
    this.listenerId = listenerId;
    this.options = options;

    // These are for admin threads. They are used from the rejected execution handler.
    if (options.isListenerPoolAdminEnabled())
      this.adminPool = Executors.newFixedThreadPool(1, new MongoListenerThreadFactory());
    else
      this.adminPool = null;

    // These are for message handler polling threads
    pollingPool = Executors.newFixedThreadPool(NUMBER_OF_POLL_THREADS, new MessageHandlerPollingThreadFactory());
    // Each polling thread gets its own list. A list is only ever read by that one thread, while
    // schedule and unschedule add and remove entries under a lock.
    for (int i = 0; i < NUMBER_OF_POLL_THREADS; i++) {
      // CopyOnWriteArrayList lets the polling thread iterate without locking. Concurrent add and
      // remove cannot raise ConcurrentModificationException.
      List<PolledMongoListenerMessageHandler> messageHandlers = new CopyOnWriteArrayList<PolledMongoListenerMessageHandler>();
      pollingPoolMessageHandlers.add(messageHandlers);
      pollingPool.execute(new MessageHandlerPollingThread(messageHandlers));
    }

    // These are for message handler processing threads
    processingPool = new ThreadPoolExecutor(5, 500, 10, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(true), new MongoListenerThreadFactory(), new MongoListenerRejectedExecutionHandler());

    // These are for all the other normal threads
    ThreadPoolExecutor activeProcessingThreads;
    // A queue size of 0 means a direct handoff: once the maximum number of threads is busy, new
    // tasks are rejected at once. A negative size means an unbounded queue, so the pool never
    // grows past the core size and rejects only after shutdown. A positive size gives a bounded
    // fair queue, and the pool grows past the core size only when that queue is full.
    if (options.getListenerPoolQueueSize() == 0)
      activeProcessingThreads = new ThreadPoolExecutor(options.getListenerPoolSizeCore(), options.getListenerPoolSizeMaximum(), options.getListenerPoolKeepAliveTime(), TimeUnit.SECONDS,
          new SynchronousQueue<Runnable>(true), new MongoListenerThreadFactory(), new MongoListenerRejectedExecutionHandler());
    else if (options.getListenerPoolQueueSize() < 0)
      activeProcessingThreads = new ThreadPoolExecutor(options.getListenerPoolSizeCore(), options.getListenerPoolSizeMaximum(), options.getListenerPoolKeepAliveTime(), TimeUnit.SECONDS,
          new LinkedBlockingQueue<Runnable>(), new MongoListenerThreadFactory(), new MongoListenerRejectedExecutionHandler());
    else
      activeProcessingThreads = new ThreadPoolExecutor(options.getListenerPoolSizeCore(), options.getListenerPoolSizeMaximum(), options.getListenerPoolKeepAliveTime(), TimeUnit.SECONDS,
          new ArrayBlockingQueue<Runnable>(options.getListenerPoolQueueSize(), true), new MongoListenerThreadFactory(), new MongoListenerRejectedExecutionHandler());
    this.activePool = activeProcessingThreads;

    // The available count starts at the core pool size and is decremented per connection. It goes
    // negative once connections exceed the core size.
    serverStatus.connections.available.set(options.getListenerPoolSizeCore());
  }

  /**
   * Schedule a new session to be run when there's data available for reading.
   * 
   * @param messageHandler
   */
  private int schedule(final PolledMongoListenerMessageHandler messageHandler) {
    // schedule the session for processing
    int result;
    // Picking the shortest list and adding to it happen under one lock. Otherwise two concurrent
    // calls could read the same sizes and both pick the same list.
    synchronized (pollingPoolMessageHandlers) {
      int minimum = Integer.MAX_VALUE;
      int minimumIndex = 0;

      for (int index = 0; index < pollingPoolMessageHandlers.size(); index++) {
        List<PolledMongoListenerMessageHandler> messageHandlers = pollingPoolMessageHandlers.get(index);
        int size = messageHandlers.size();
        // The test uses <=, so ties go to the highest index. With all lists empty, the first
        // handler lands in list 9.
        if (size <= minimum) {
          minimumIndex = index;
          minimum = size;
        }
      }

      List<PolledMongoListenerMessageHandler> messageHandlers = pollingPoolMessageHandlers.get(minimumIndex);
      messageHandlers.add(messageHandler);

      // The handler is run once straight away. After that it runs only when its polling thread
      // finds a request.
      processingPool.execute(messageHandler);
      result = minimumIndex;
    }
    return result;
  }

  /**
   * Which list holds the handler is not recorded, so it is removed from every list. Removing a
   * handler that is absent has no effect.
   */
  private void unschedule(final PolledMongoListenerMessageHandler messageHandler) {
    synchronized (pollingPoolMessageHandlers) {
      for (int index = 0; index < pollingPoolMessageHandlers.size(); index++) {
        List<PolledMongoListenerMessageHandler> messageHandlers = pollingPoolMessageHandlers.get(index);
        messageHandlers.remove(messageHandler);
      }
    }
  }

  public String getThreadName() {
    return this.getName();
  }

  public void startListener() {
    this.start();
  }

  public void stopListener() {
    // This listener is removed before the count is checked, so it does not count itself as
    // remaining.
    ListenerManager.removeListener(this.getListenerId());

    // Only shutdown the Internal timer clock if there's no listeners remaining.
    if (ListenerManager.getListeners().size() == 0) {
      InternalClock.stop();
    }

    // shutdown lets queued and running tasks finish but accepts no new ones.
    this.activePool.shutdown();
    this.pollingPool.shutdown();
    this.processingPool.shutdown();
    if (this.adminPool != null) {
      this.adminPool.shutdown();
    }

    // Indicate the listener has stopped.
    this.active.set(false);
    synchronized (this.active) {
      this.active.notifyAll();
    }

    // Stop the uptime timer.
    serverStatus.uptime.stop();

  }

  public ServerStatus getServerStatus() {
    return this.serverStatus;
  }

  public Integer getListenerId() {
    return this.listenerId;
  }

  public BaseOptions getListenerOptions() {
    return this.options;
  }

  private class MessageHandlerPollingThreadFactory implements ThreadFactory {

    private final ThreadGroup      group;
    private final AtomicInteger    threadNumber = new AtomicInteger(1);
    private final String           namePrefix;

    MessageHandlerPollingThreadFactory() {
      SecurityManager s = System.getSecurityManager();
      group = (s != null) ? s.getThreadGroup() : PolledMongoListener.this.getThreadGroup();
      namePrefix = PolledMongoListener.THREAD_PREFIX + PolledMongoListener.this.listenerId + "-pollingThread-";
    }

    public Thread newThread(Runnable r) {
      // A stack size of 0 means the platform default. New threads inherit daemon status and
      // priority from the creating thread, so both are reset explicitly. Non-daemon threads keep
      // the JVM alive.
      Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
      if (t.isDaemon())
        t.setDaemon(false);
      if (t.getPriority() != Thread.NORM_PRIORITY)
        t.setPriority(Thread.NORM_PRIORITY);
      return t;
    }
  }

  /**
   * Thread factory used to build custom {@link Thread} objects with unique
   * names. Allows the thread names to reflect the {@link PolledMongoListener} id.
   * 
   */
  private class MongoListenerThreadFactory implements ThreadFactory {

    private final ThreadGroup      group;
    private final AtomicInteger    threadNumber = new AtomicInteger(1);
    private final String           namePrefix;

    MongoListenerThreadFactory() {
      SecurityManager s = System.getSecurityManager();
      group = (s != null) ? s.getThreadGroup() : PolledMongoListener.this.getThreadGroup();
      namePrefix = PolledMongoListener.THREAD_PREFIX + PolledMongoListener.this.listenerId + "-thread-";
    }

    public Thread newThread(Runnable r) {
      Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
      if (t.isDaemon())
        t.setDaemon(false);
      if (t.getPriority() != Thread.NORM_PRIORITY)
        t.setPriority(Thread.NORM_PRIORITY);
      return t;
    }
  }

  /**
   * This handler serves both the processing pool and the active pool. A rejected handler whose
   * client address matches the configured admin address goes to the single-thread admin pool. That
   * pool's queue is unbounded, so such submissions are not refused before shutdown.
   */
  private class MongoListenerRejectedExecutionHandler implements RejectedExecutionHandler {
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
      // Check if it is an administrative connection. and if we have an
      // administrative thread pool.
      if (adminPool != null && runnable instanceof PolledMongoListenerMessageHandler) {
        PolledMongoListenerMessageHandler mlmh = (PolledMongoListenerMessageHandler) runnable;

        InetAddress remoteAddr = mlmh.getSession().getRemoteAddress();
        if (remoteAddr != null && remoteAddr.getHostAddress().equals(options.getListenerAdminIpAddress())) {
          adminPool.submit(mlmh);
          return;
        }
      }

      // Any other rejected connection is logged, sent an error reply and closed.
      logger.error("Unable to schedule {} for execution\nServer Status: {}", runnable, ServerStatus.createStatusDocument(serverStatus).toString());

      PolledMongoListenerMessageHandler handler = (PolledMongoListenerMessageHandler) runnable;

      // Send a reply back to the driver
      ResponseBuilder rb = handler.getSession().getResponseBuilder();
      String message = MessageFormat.format("Rejecting client. (Unable to schedule)" + " Connection Info: current={0}, available={1} ",
          serverStatus.connections.current.get(), serverStatus.connections.available.get());


      /**
       * TODO Validate error codes sent back.
       */
      rb.addErrorMessage(message, message, 1);
      handler.close(true);
    }
  }

  /**
   * 
   * This thread monitors a list of messages handlers, each list of message
   * handlers is managed by another monitor. This class simple looks over all of
   * the message handlers in the list trying to read data, when data is found,
   * it schedules the message handler to execute. Note: Don't put any business
   * logic into this method, the goal is to have a highly responsive thread,
   * which only cares about processing handlers with data
   */
  private class MessageHandlerPollingThread implements Runnable {

    private final List<PolledMongoListenerMessageHandler> messageHandlers;

    public MessageHandlerPollingThread(final List<PolledMongoListenerMessageHandler> messageHandlers) {
      this.messageHandlers = messageHandlers;
    }

    public void run() {
      // The active flag is checked only between sweeps, so a polling thread stops at most one
      // sweep plus one park after it is cleared.
      while (active.get()) {
        try {
          // Iteration runs over a snapshot. Handlers added or removed during a sweep are seen on
          // the next sweep.
          for (PolledMongoListenerMessageHandler messageHandler : messageHandlers) {
            try {
              if (messageHandler.readRequest()) {
                System.out.println(MessageFormat.format("found request. thread: {0} , session: {1}", Thread.currentThread().getName(), messageHandler.getSession().getId()));
                processingPool.execute(messageHandler);
              }
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }

          // 100 ms is 100,000,000 ns between sweeps. This bounds how long a new request waits to
          // be noticed to about 100 ms plus the sweep time. parkNanos may also return early.
          long parkTime = TimeUnit.NANOSECONDS.convert(100, TimeUnit.MILLISECONDS);
          LockSupport.parkNanos(parkTime);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Binds to a socket for listening and creates a connection per client.
   */
  public void run() {
    // A second call returns before binding the port again.
    if (this.running) {
      logger.info("JSON server was already started");
      return;
    }

    if (this.startMonitorThread) {
      Thread monitorThread = new Thread(new ListenerMonitor());
      monitorThread.start();
    }

    ServerSocket serverSocket = null;
    try {
      // listen on the port
      serverSocket = this.options.getServerSocketFactory().createServerSocket(this.options.getListenerPort(),
          this.options.getListenerSocketBacklog(), ListenerUtils.hostnameToInetAddress(this.options.getListenerHostName()));
      // The accept timeout makes accept return periodically so the loop can re-check active. A
      // timeout of 0 would block in accept indefinitely.
      serverSocket.setSoTimeout(this.options.getListenerSocketAcceptTimeout());

      // output to indicate server is ready to accept client connections
      logger.info("JSON server listening on port: {}, {}", this.options.getListenerPort(), serverSocket.getInetAddress());
    }
    catch (IOException e) {

      logger.error("JSON server could not listen on port: {}", this.options.getListenerPort());
      // A bind failure ends this thread, and running stays false.
      throw new RuntimeException(MessageFormat.format("Unable to start listener {0}", new Object[] { this.listenerId }), e);
    }

    this.running = true;

    Socket socket = null;
    Session session = null;
    PolledMongoListenerMessageHandler messageHandler = null;

    // handle incoming client connection requests
    while (this.active.get()) {
      socket = null;
      try {
        // wait for a client to connect
        socket = serverSocket.accept();

        // These are reset each iteration so the failure paths below see only this connection's
        // objects.
        messageHandler = null;
        session = null;

        logger.info("connection accepted from {}:{}", new Object[] { socket.getInetAddress().toString(), socket.getPort() });

        // Just because a connection was accepted, doesn't mean there's resources.
        this.clientConnected();

        // Create a new NoSql session to handle the request.
        try {
          // clientConnected has already counted this connection. Every failure path below
          // therefore calls clientDisconnected to keep current and available balanced.
          session = this.createNewSession();
        }
        catch (Exception e) {
          // null is passed because no handler has been scheduled yet.
          this.clientDisconnected(null);
          logger.error("Unable to create new session", e);

          if (socket != null) {
            socket.close();
          }

          // If we should shutdown for exceptions and the exception is a
          // runtime exception then throw the exception.
          if (this.options.getListenerOnException().getActions().contains(OnException.Action.SHUTDOWN_LISTENER)) {
            // Only runtime exceptions are rethrown. Rethrowing leaves the accept loop and ends
            // this thread, and checked exceptions are only logged.
            if (e instanceof RuntimeException) {
              throw (RuntimeException) e;
            }
          }

          continue;
        }

        assert socket != null;
        assert session != null;
        assert messageHandler == null;

        // Get a message handler to handle the socket and session for the
        // listener.
        try {
          messageHandler = new PolledMongoListenerMessageHandler(socket, session, this);
        }
        catch (Exception e) {
          // messageHandler is still null here because its constructor failed, so nothing is
          // unscheduled.
          this.clientDisconnected(messageHandler);
          logger.error("Unable to create message handler for session", e);

          if (session != null) {
            session.close();
          }

          if (socket != null) {
            socket.close();
          }

          // If we should shutdown for exceptions and the exception is a
          // runtime exception then throw the exception.
          if (this.options.getListenerOnException().getActions().contains(OnException.Action.SHUTDOWN_LISTENER)) {
            if (e instanceof RuntimeException) {
              throw (RuntimeException) e;
            }
          }

          continue;
        }

        assert socket != null;
        assert session != null;
        assert messageHandler != null;

        // re-spawn the Runnable
        try {
          // The session is registered for status reporting before it can start running.
          this.serverStatus.addServerStatusProvider(session);
          messageHandler.setRunMode(PolledMongoListenerMessageHandler.RunMode.WHILE_MORE_DATA);
          // This adds the handler to the least-loaded polling list and starts its first run.
          this.schedule(messageHandler);
        }
        catch (RejectedExecutionException e) {
          // Should only have happened if the thread pool was already at the
          // maximum size and the queue size is non-zero, and the queue is
          // already full.

          logger.error("Unable to schedule thread for new session", e);

          // If message handler is available, we need to close it.
          if (messageHandler != null) {
            // Send a reply back to the driver
            ResponseBuilder rb = session.getResponseBuilder();

            String message = MessageFormat.format("Rejecting client. (Unable to schedule)" + " Connection Info: current={0}, available={1} ", this.serverStatus.connections.current.get(),
                this.serverStatus.connections.available.get());

            rb.addErrorMessage(message, null, 1);
            messageHandler.close(true);
          }

          // If we should shutdown for exceptions and the exception is a
          // runtime exception then throw the exception.
          if (this.options.getListenerOnException().getActions().contains(OnException.Action.SHUTDOWN_LISTENER)) {
            if (e instanceof RuntimeException) {
              throw (RuntimeException) e;
            }
          }
        }
      }
      catch (SocketTimeoutException e) {
        // accept timed out; loop around to re-check whether the listener is active
      }
      catch (IOException e) {
        // Any accept failure other than a timeout stops the listener. The loop then exits once
        // active is re-checked.
        logger.error("Unable to accept socket", e);

        // If we had an IOException on the accept, then the serverSocket is in
        // such a bad state that we should stop the listener.
        this.stopListener();
      }
    }

    try {
      // serverSocket is non-null here, since a bind failure throws before the loop.
      serverSocket.close();
    }
    catch (IOException e) {
      // can't close a non-closable socket
    }

  }

  /**
   * Create a new Session.
   * 
   * @return An opened session.
   * @throws UnknownHostException
   */
  protected Session createNewSession() throws UnknownHostException {
    Session session = SessionManager.getInstance().newSession(this.options);
    // These properties let code holding only the session find its listener.
    session.setProperty("listener", this);
    session.setProperty("listenerId", this.listenerId);
    return session;
  }

  /**
   * This method could to a client connection for tracking when a client
   * connects to the Listener.
   */
  protected void clientConnected() {
    this.serverStatus.connections.current.incrementAndGet();
    this.serverStatus.connections.available.decrementAndGet();
    // totalCreated is never decremented; it counts every accepted connection, including failed
    // ones.
    this.serverStatus.connections.totalCreated.incrementAndGet();
  }

  /**
   * This method could to a client connection for tracking when a client
   * disconnects from the Listener.
   */
  protected void clientDisconnected(PolledMongoListenerMessageHandler messageHandler) {
    this.serverStatus.connections.current.decrementAndGet();
    this.serverStatus.connections.available.incrementAndGet();
    if (messageHandler != null) {
      // unschedule is only needed once a handler exists and may be in a polling list.
      unschedule(messageHandler);
    }
  }

  /**
   * This method registers with the listener to stay alive until the listener
   * has been stopped by an admin socket call, or by a external call/signal that
   * interrupts the thread.
   */
  public class StayAlive implements Runnable {
    public void run() {
      synchronized (active) {
        // An interrupt is swallowed and the loop re-checks active. This thread returns only once
        // active is false and it has been woken or interrupted.
        while (active.get()) {
          try {
            active.wait();
          }
          catch (InterruptedException ie) {
            // pass on this, it means break
          }
        }
      }
    }
  }

  /**
   * For monitoring only
   * 
   */

  class ListenerMonitor implements Runnable {

    public void run() {
      boolean continueMonitoring = true;

      try {
        while (continueMonitoring) {
          // This locks the same monitor StayAlive waits on.
          synchronized (active) {
            if (active.get()) {
              SessionManager.getInstance().printOpenDatabases();
            }
          }
          // Printing repeats every second. The loop ends only when an exception, such as an
          // interrupt during sleep, escapes.
          Thread.sleep(1000);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  protected void shutdown(int waitTime) {
    Shutdown shutdownThread = new Shutdown(waitTime);
    shutdownThread.start();

  } // end of shutdown method

  /**
   * The success reply is returned before any pool has terminated. The waiting happens afterwards
   * on the separate Shutdown thread.
   */
  public synchronized DBObject shutdownAndAwaitTermination(int waitTime) {
    /* Shutdown threads, wait for waitTime seconds, and force exit the threads. */

    logger.info("NOSQL_WIRE_LISTENER_SHUTDOWN_REQUEST");

    BasicDBObject response = new BasicDBObject();
    response.put("errmsg", "The IBM NoSQL Wire Listener" + " - shutdown is successful.");
    response.put("ok", 1D);

    stopListener();
    shutdown(waitTime);

    return response;
  } // end shutdownAndAwaitTermination method

  /**
   * Internal Shutdown class
   */
  private class Shutdown extends Thread {
    int waitTime;

    public Shutdown(int waitTime) {
      this.waitTime = waitTime;
    } // end Shutdown method

    public void run() {
      yield();
      try {

        // This repeats what stopListener already did. Both steps are safe to run twice.
        active.set(false);
        activePool.shutdown();
        // Disallow further session creation.
        SessionManager.getInstance().closeAllSessions();

        // The worst-case wait is twice waitTime. For example, waitTime 30 allows up to 60 seconds
        // before sessions are force-closed.
        if (!activePool.awaitTermination(waitTime, TimeUnit.SECONDS)) {
          // Cancel currently executing tasks if time out happens
          activePool.shutdownNow();

          if (!activePool.awaitTermination(waitTime, TimeUnit.SECONDS))
            System.err.println("Pool did not terminate");
        }
        // This runs even when the pool did not terminate in time.
        SessionManager.getInstance().closeAllSessionsNow();
      }
      catch (InterruptedException ie) {
        // The interrupt status is restored for callers, and sessions are not force-closed on this
        // path.
        activePool.shutdownNow();
        Thread.currentThread().interrupt();
        return;
      }
      catch (Throwable t) {
        // Any other failure ends shutdown silently unless debug logging is on.
        if (logger.isDebugEnabled()) {
          logger.debug(t.getMessage());
        }
        return;
      }
      finally {
        logger.info("Exiting Listener");
      }
    } // end run method
  } // end Shutdown class



}
