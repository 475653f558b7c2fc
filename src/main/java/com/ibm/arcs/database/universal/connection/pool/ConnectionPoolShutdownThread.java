package com.ibm.arcs.database.universal.connection.pool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to shutdown the connection pool by calling its
 * {@link ConnectionPool#close()} method.
 *
 */
class ConnectionPoolShutdownThread {
  /** The connection pool to be shutdown by this thread */
  private final ConnectionPool connectionPool;

  /**
   * Creates a new instance of {@link ConnectionPoolShutdownThread} that
   * can be used to shutdown the connectionPool
   * @param connectionPool the connection pool to be closed
   */
  public ConnectionPoolShutdownThread(ConnectionPool connectionPool) {
    super();
    this.connectionPool = connectionPool;
  }

  /**
   * Runs the shutdown operations
   */
  public void run() {
    // This class neither extends Thread nor implements Runnable, so run() does its work only when
    // called directly. If close() throws, the success message is not logged.
    final Logger logger = LoggerFactory.getLogger(ConnectionPoolShutdownThread.class);
    logger.info("Shutting down the connnection pool");
    this.connectionPool.close();
    logger.info("Connection pool successfully shutdown");
  }
}
