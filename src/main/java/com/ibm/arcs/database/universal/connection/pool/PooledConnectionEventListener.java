package com.ibm.arcs.database.universal.connection.pool;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * A class that is bound to a pooled connection and will listen to when the
 * logical connection is closed. When the logical connection is closed, the
 * pooled connection is returned to the connection pool thereby freeing up the
 * database connection for another requestor.
 *
 */
public class PooledConnectionEventListener implements ConnectionEventListener {

  /** The pool to be bound to this data source */
  private final ConnectionPool connectionPool;

  /**
   * Creates a new instance of {@link PooledConnectionEventListener} that
   * will return any pooled connections that register with this object to the
   * supplied connection pool.
   * @param connectionPool the connection pool to return the connection to
   */
  public PooledConnectionEventListener(ConnectionPool connectionPool) {
    super();
    this.connectionPool = connectionPool;
  }

  @Override
  public void connectionClosed(ConnectionEvent event) {
    // The event source is cast to PooledConnection. A ConnectionEvent whose source is anything
    // else fails here with ClassCastException before the pool is called.
    final PooledConnection pc = (PooledConnection)event.getSource();
    this.connectionPool.returnConnection(pc);
  }

  @Override
  public void connectionErrorOccurred(ConnectionEvent event) {
    // Errors go to disposeConnection() instead of returnConnection(). A connection that reported
    // an error is therefore handled apart from a normal close.
    final PooledConnection pc = (PooledConnection)event.getSource();
    this.connectionPool.disposeConnection(pc);
  }

}
