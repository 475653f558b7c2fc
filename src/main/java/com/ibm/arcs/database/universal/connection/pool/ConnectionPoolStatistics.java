package com.ibm.arcs.database.universal.connection.pool;

/**
 * The metrics that are tracked by the database connection pools.
 *
 */
public interface ConnectionPoolStatistics {

  /**
   * Gets the total number of connections that have been allocated during
   * the lifetime of the connection pool. This value should relate to just
   * the connections created by this connection pool (i.e. no idle
   * connections are counted)
   * @return the total number of connections that have been allocated
   */
  public long getTotalConnectionsAllocated();

  /**
   * Gets the total number of new connections that have been created during
   * the lifetime of the connection pool. This value should relate to just
   * the new connections created by this connection pool (i.e. no idle
   * connections are counted).
   * @return the total number of new connections that have been created
   */
  public long getTotalNewConnectionsCreated();

  /**
   * Gets the total number of idle connections that have been reused versus
   * creating new connections.
   *
   * @return the total number of idle connections reused by the pool
   */
  public long getTotalIdleConnectionsReused();

  /**
   * Gets the current number of open connections active in the connection
   * pool. Physical and logical connections are counted.
   *
   * @return the current count of active connections in the pool.
   */
  public long getCurrentConnectionCount();

  /**
   * Gets the current number of open active connections managed by this
   * connection pool (i.e. in use by client code).
   * @return the current count of active connections
   */
  public long getCurrentActiveConnectionCount();

  /**
   * Gets the current number of open active connections that are not in use by
   * the connection pool.
   * @return the current count of idle connections
   */
  public long getCurrentIdleConnectionCount();

  /**
   * The total amount of time (in milliseconds) that has been spent creating
   * new connections via the datasource.
   *
   * @return the total number of milliseconds spent creating new connections
   */
  public long getTotalNewConnectionAllocationTime();

  /**
   * The amount of time (in milliseconds) that was spent during the last
   * call to allocate a new connection for the
   * {@link ConnectionPool#getConnection()} method call.
   *
   * @return last amount of time spent to allocate a new connection
   */
  public long getLastNewConnectionAllocationTime();

  /**
   * The average amount of time (in milliseconds) that was spent across all
   * of the requests for new connections to the {@link ConnectionPool}.
   *
   * @return the average allocation time spent creating a new connection
   */
  public long getAverageNewConnectionAllocationTime();

  /**
   * The total amount of time (in milliseconds) that has been spent
   * allocating new or idle connections.
   *
   * @return the total number of milliseconds spent allocating connections
   */
  public long getTotalConnectionAllocationTime();

  /**
   * The amount of time (in milliseconds) that was spent during the last
   * call to allocate a connection for the
   * {@link ConnectionPool#getConnection()} method call.
   *
   * @return last amount of time spent to allocate a connection
   */
  public long getLastConnectionAllocationTime();

}
