package com.ibm.arcs.database.universal.connection.pool;

import com.ibm.arcs.database.universal.JdbcObjectClosers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection "pool" implementation that will simply use the datasource
 * registered with this pool directly.
 * <p> Note that not all aspects of a connection pool are supported. For
 * example the sizing and timing and connection properties of this pool are
 * effectively meaningless to the underlying datasource.
 *
 */
public class DataSourceAsConnectionPool implements ConnectionPool {

  /** The logger for use by this data source. */
  protected final Logger logger;

  /** The {@link ConnectionPoolLifeCycle} applied to this pool */
  protected ConnectionPoolLifeCycle lifeCycle = new NoOpConnectionPoolLifeCycle();

  /** The data source connections are requested from */
  private final DataSource dataSource;

  /** The type map to be applied to allocated connections */
  private Map<String, Class<?>> typeMap = new HashMap<>();

  /**
   * Holds the connection pool properties. These properties will not be used
   * nor can they change the behavior of this class. However, this will be used
   * as a holding place for allowing the accessors of this class to work without
   * having to do additional checks of the underlying types of the datasource.
   */
  private final ConnectionPoolProperties poolProperties =
    new ConnectionPoolProperties();

  /** Whether the connection pool has been closed */
  private boolean closed = false;

  /** The total number of active connections being serviced by this pool */
  private long totalActiveConnections = 0;

  /** The total number of connections that have been created by this pool */
  private long totalNewConnectionsCreated = 0;

  /** The total time spent allocating connections in this pool */
  private long totalConnectionAllocationTime = 0;

  /** The time spent allocating a connection for calls to the
   * {@link #getConnection()} method */
  private long lastNewConnectionAllocationTime = 0;

  /**
   * Creates a new connection pool wrapper using the specified data source as
   * the source for connections. All the necessary logging will be instantiated
   * automatically via SLF4J.
   * @param dataSource the source of the connections
   */
  public DataSourceAsConnectionPool(DataSource dataSource) {
    super();
    this.dataSource = dataSource;
    this.logger = LoggerFactory.getLogger(DataSourceAsConnectionPool.class);
    // initialize() is overridable and runs inside the constructor. An override in a subclass runs
    // before that subclass's own fields are set.
    this.initialize();
  }

  /**
   * Creates a new instance of connection pool that will use the specified
   * data source as the source of the new connections. This constructor allows
   * the specific logger used to track the connection pool activity to be
   * specified.
   * @param dataSource the source of the connections
   * @param logger the logger used to track the activity of this connection pool
   */
  protected DataSourceAsConnectionPool(DataSource dataSource, Logger logger) {
    super();
    this.dataSource = dataSource;
    this.logger = logger;
    this.initialize();
  }

  /**
   * Creates a new instance of {@link DataSourceAsConnectionPool} that will
   * use the specified data source as the source of the new connections. The
   * specified life cycle will also be applied to manage aspects of the
   * connection pool.
   * @param dataSource the data source used to request new connections
   * @param lifeCycle the logic to be applied at specific stages of the
   *        connection pools lifecycle
   */
  protected DataSourceAsConnectionPool(DataSource dataSource,
      ConnectionPoolLifeCycle lifeCycle) {
    // This takes the logger for this class, not for any subclass, so subclasses wanting their own
    // logger use the three-argument form.
    this(dataSource, lifeCycle,
        LoggerFactory.getLogger(DataSourceAsConnectionPool.class));
  }

  /**
   * Creates a new instance of {@link DataSourceAsConnectionPool} that will
   * use the specified data source as the source of the new connections. Both the
   * life cycle and the logger instances can be specified by the caller.
   * @param dataSource the data source used to request new connections
   * @param lifeCycle the logic to be applied at specific stages of the
   *        connection pools lifecycle
   * @param logger the logger used to track the activity of this connection pool
   */
  protected DataSourceAsConnectionPool(DataSource dataSource,
      ConnectionPoolLifeCycle lifeCycle, Logger logger) {
    super();
    this.dataSource = dataSource;
    // The field initializer has already installed the no-op life cycle. This assignment replaces
    // it with whatever was passed, including null.
    this.lifeCycle = lifeCycle;
    this.logger = logger;
    this.initialize();
  }

  /**
   * This method will initialize any settings for the pool that is applicable
   * to all of the different connection pool classes.
   */
  protected void initialize() {
    // this connection pool does not allow for customizing the pool sizes
    this.poolProperties.setInitialPoolSize(0);
    // After this, the pool's property getters report 0 instead of the defaults, such as 50 for the
    // maximum. A system property with the prefixed key still overrides these values.
    this.poolProperties.setMinimumPoolSize(0);
    this.poolProperties.setMaximumPoolSize(0);
    this.poolProperties.setMaximumConnections(0);
  }

  /**
   * Sets the {@link ConnectionPoolLifeCycle} for this connection pool.
   *
   * @param lifeCycle the new life cycle
   */
  @Override
  public synchronized void setLifeCycle(ConnectionPoolLifeCycle lifeCycle) {
    this.lifeCycle = lifeCycle;
  }

  /**
   * Gets the data source being used by this connection pool
   * @return the datasource connections are requested from
   */
  @Override
  public DataSource getDataSource() {
    return this.dataSource;
  }

  /**
   * Gets the properties for the connection pool. The properties of this
   * connection pool will not be used by the underlying connection pool.
   *
   * @return the connection pool properties
   */
  @Override
  public ConnectionPoolProperties getPoolProperties() {
    return this.poolProperties;
  }

  /**
   * Allocates a new connection to be used by its client. Instead of doing
   * actual pooling where the connections are kept around and reused, every
   * call to this method will result in the allocation of a new connection.
   * @throws SQLException thrown if there is a problem creating a new connection
   * @see ConnectionPool#getConnection()
   */
  @Override
  public synchronized Connection getConnection() throws SQLException {
    // Hooks run in the order beforeGet, beforeNew, create, afterNew, afterGet. If the data source
    // throws, the counters stay unchanged and neither "after" hook runs.
    this.lifeCycle.beforeGetConnection(this, logger);
    this.lifeCycle.beforeNewConnectionCreation(this, logger);
    logger.debug("Creating new connection to service request");
    Connection connection = null;
    // The timing uses the wall clock and covers both getConnection() and setTypeMap(). A fast
    // allocation can record 0 ms.
    final long connectionStartTime = System.currentTimeMillis();
    connection = this.dataSource.getConnection();
    boolean allocated = false;
    try {
      // Every connection receives the map object currently held, not a copy. Changes made later
      // through getTypeMap() reach connections handed out afterwards.
      connection.setTypeMap(this.typeMap);
      this.lastNewConnectionAllocationTime =
        System.currentTimeMillis() - connectionStartTime;
      this.totalNewConnectionsCreated++;
      // This counts connections handed out and not yet returned or disposed. There is no upper
      // limit, because the maximum settings are ignored here.
      this.totalActiveConnections++;
      this.totalConnectionAllocationTime += this.lastNewConnectionAllocationTime;
      this.lifeCycle.afterNewConnectionCreation(this, logger, connection);
      this.lifeCycle.afterGetConnection(this, logger, connection);
      allocated = true;
    } finally {
      if (!allocated) {
        try {
          connection.close();
        } catch (SQLException e) {
          logger.debug("Unable to close connection after failed allocation", e);
        }
      }
    }
    return connection;
  }

  /**
   * Returns null every time as this pool does not reuse previously allocated
   * connections, but instead just creates a new connection every time.
   * @return null
   */
  @Override
  public Connection getIdleConnection() {
    // This is always null, so callers that try the idle path first must fall back to
    // getConnection().
    return null;
  }

  /**
   * Does nothing because this pool implementation is always open. This method
   * will however reset the {@link #closed} boolean to false.
   * @see ConnectionPool#open()
   * @see #close()
   * @see #closeNow()
   * @see #isClosed()
   */
  @Override
  public synchronized void open() {
    // The closed flag is only reported by isClosed(). getConnection() never checks it, so
    // connections are still handed out after close().
    this.closed = false;
  }

  /**
   * Does nothing because this pool implementation is always open. This method
   * will however set the {@link #closed} boolean to true.
   * @see ConnectionPool#close()
   * @see #open()
   * @see #closeNow()
   * @see #isClosed()
   */
  @Override
  public synchronized void close() {
    // Connections already handed out are left open. Only the flag changes.
    this.closed = true;
  }

  /**
   * Does nothing because this pool implementation is always open. This method
   * will however set the {@link #closed} boolean to true.
   * @see ConnectionPool#closeNow()
   * @see #open()
   * @see #close()
   * @see #isClosed()
   */
  @Override
  public synchronized void closeNow() {
    this.closed = true;
  }

  /**
   * Returns true if the {@link #close()} or {@link #closeNow()} methods have
   * been invoked since the last call to {@link #open()}.
   * @see ConnectionPool#isClosed()
   */
  @Override
  public synchronized boolean isClosed() {
    return this.closed;
  }

  /**
   * Performs no work because the {@link #getIdleConnection()} method never
   * returns anything. The {@link #getConnection()} always allocates a new
   * connection that never gets pooled for later use.
   */
  @Override
  public void refresh() {
  }

  /**
   * Closes the connection being returned.
   */
  @Override
  public void returnConnection( PooledConnection pooledConnection ) {
    // The counter goes down on every call, whatever is passed in, including null. The lenient
    // settings are not consulted here.
    this.totalActiveConnections--;
    JdbcObjectClosers.closeWithoutException( pooledConnection );
  }

  /**
   * Closes the connection being disposed.
   */
  @Override
  public void disposeConnection( PooledConnection pooledConnection ) {
    // Dispose has the same effect as return, because nothing is pooled. The active count drops and
    // the connection is closed.
    this.totalActiveConnections--;
    JdbcObjectClosers.closeWithoutException( pooledConnection );
  }

  /**
   * This will perform no work as this implementation does not use semaphores
   * to control connection allocation requests. This method is ignored.
   * @see ConnectionPool#setSemaphoreTimeout(long, TimeUnit)
   */
  @Override
  public void setSemaphoreTimeout( long timeout, TimeUnit unit ) {
  }

  /**
   * This will perform no work as this implementation never keeps idle
   * connections. This method is ignored.
   * @see ConnectionPool#setIdleConnectionTimeout(long, TimeUnit)
   */
  @Override
  public void setIdleConnectionTimeout(long timeout, TimeUnit unit) {
  }

  /**
   * Does nothing as this implementation never keeps any connections stored by
   * it and so never "holds" a pool of connections.
   * @see ConnectionPool#setMinimumPoolSize(int)
   */
  @Override
  public void setMinimumPoolSize(int minimumPoolSize) throws Exception {
  }

  /**
   * Does nothing as this implementation never keeps any connections stored by
   * it and so never "holds" a pool of connections.
   * @see ConnectionPool#setMaximumPoolSize(int)
   */
  @Override
  public void setMaximumPoolSize(int maximumPoolSize) {
  }

  /**
   * Does nothing as this implementation closes all connections as they are
   * returned to it and so no connections are ever reused.
   * @see ConnectionPool#setMaximumConnections(int)
   */
  @Override
  public void setMaximumConnections(int maximumConnections) {
  }

  /**
   * {@inheritDoc}
   *
   * <p>This connection pool never has idle connections, so no idle
   * connections are reported.
   * @see ConnectionPool#getConnectionPoolStatistics()
   */
  @Override
  public ConnectionPoolStatistics getConnectionPoolStatistics() {
    // The idle figures are zero. Each allocation time is passed twice because every allocation
    // here creates a new connection, so new-connection and all-connection timings are the same.
    return new BasicConnectionPoolStatistics(
        this.totalNewConnectionsCreated,
        this.totalActiveConnections, 0, 0,
        this.totalConnectionAllocationTime, this.totalConnectionAllocationTime,
        this.lastNewConnectionAllocationTime, this.lastNewConnectionAllocationTime);
  }

  /**
   * {@inheritDoc}
   * @see ConnectionPool#addToTypeMap(String, Class)
   */
  @Override
  public synchronized Class<?> addToTypeMap(String name, Class<?> clazz) throws SQLException {
    // This returns the class previously mapped to the name, or null. Only connections created
    // after this call pick up the change.
    return this.typeMap.put(name, clazz);
  }

  /**
   * {@inheritDoc}
   * @see ConnectionPool#addToTypeMap(Map)
   */
  @Override
  public synchronized void addToTypeMap(Map<String, Class<?>> clazzes) throws SQLException {
    this.typeMap.putAll(clazzes);
  }

  /**
   * {@inheritDoc}
   * @see ConnectionPool#removeFromTypeMap(String)
   */
  @Override
  public synchronized Class<?> removeFromTypeMap(String name) throws SQLException {
    return this.typeMap.remove(name);
  }

  /**
   * {@inheritDoc}
   * @see ConnectionPool#getTypeMap()
   * @see #addToTypeMap(String, Class)
   * @see #addToTypeMap(Map)
   * @see #removeFromTypeMap(String)
   * @see #setTypeMap(Map)
   */
  @Override
  public synchronized Map<String, Class<?>> getTypeMap() {
    // This is the live map, not a copy. Changes made through it bypass this object's lock but
    // still reach new connections.
    return this.typeMap;
  }

  /**
   * {@inheritDoc}
   * @see ConnectionPool#setTypeMap(Map)
   * @see #getTypeMap()
   */
  @Override
  public synchronized void setTypeMap(Map<String, Class<?>> typeMap) {
    // The map is kept by reference and given as is to every later connection. Connections already
    // handed out keep the map they received.
    this.typeMap = typeMap;
  }
}
