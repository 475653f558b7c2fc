package com.ibm.arcs.database.universal.connection.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * A pool of JDBC connections obtained from a {@link DataSource} instance. Connections obtained from
 * the pool are to be returned to the pool they originated from so that they can be reused.
 */
public interface ConnectionPool {

	/**
	 * Return the {@link DataSource} for the connection pool.
	 * 
	 * @return the data source for the connection pool.
	 */
	DataSource getDataSource();

	/**
	 * Return the {@link ConnectionPoolProperties} for the connection pool.
	 * 
	 * @return the properties for the connection pool.
	 */
	ConnectionPoolProperties getPoolProperties();

	/**
	 * Allocate a connection to this method call to a the caller. If any connection is not returned
	 * within the proper timeout, the connection is discarded and then a new connection is
	 * returned
	 * 
	 * @return JDBC connection
	 * @throws SQLException
	 *             if an error occurs with creating or returning an existing connection to the
	 *             caller
	 */
	Connection getConnection() throws SQLException;

	/**
	 * Allocate a connection from any pool that is currently allocated ready for use. If any idle
	 * connection is not returned within the proper timeout, the connection is dropped. If no idle
	 * connection is available, null is returned.
	 * 
	 * @return a cached idle connection to the caller, possibly null
	 */
	Connection getIdleConnection();

	/**
	 * Opens the connection pool. If the connection pool is already open, this method has no effect.
	 * 
	 * @see #close()
	 */
	void open();

	/**
	 * Closes the connection pool. A closed connection pool will not accept connection requests.
	 * 
	 * @see #open()
	 */
	void close();

	/**
	 * Closes the connection pool now, not waiting for all of the active connections to be returned.
	 * A closed connection pool will not accept connection requests.
	 * 
	 * @see #open()
	 */
	void closeNow();

	/**
	 * @return <code>true</code> if the connection pool is closed; <code>false</code> if the
	 *         connection pool is open
	 */
	boolean isClosed();

	/**
	 * Completely shutdown the connection pool and return and close all connections. After this
	 * method completes, this connection pool must be reopened before it can be reused.
	 */
	void refresh();

	/**
	 * Return a connection that was originally retrieved from the pool back to the pool.
	 * 
	 * @param connection
	 *            the connection originally retrieved from the pool to return to the pool
	 */
	void returnConnection(PooledConnection connection);

	/**
	 * Dispose of a pooled connection by marking it as no longer active for this pool. No attempt is
	 * made to close either the connection or the pooled connection. If a close is desired, it must
	 * be performed before this method is invoked.
	 * 
	 * @param pooledConnection
	 *            to dispose
	 */
	void disposeConnection(final PooledConnection pooledConnection);

	/**
	 * Sets the JDBC Connection requests semaphore acquisition timeout. Connection requests that block
	 * for longer than the configured time will throw an SQLException/ Setting a value of zero (0)
	 * will make the pool block indefinitely on calls to aquire connections and is not permitted.
	 * 
	 * @param timeout
	 *            The amount of time semaphore acquisition can timeout
	 * @param units
	 *            The time units on which the timeout is defined
	 */
	void setSemaphoreTimeout(long timeout, TimeUnit units);

	/**
	 * Sets the max idle time for a connection when pooling connections. Any idle connection that is
	 * longer than the max idle time will be closed during pool cleanup.
	 * 
	 * @param timeout
	 *            amount of time before an idle connection is closed and removed from the pool
	 * @param units
	 *            unit of time to be used with the timeout value
	 */
	void setIdleConnectionTimeout(long timeout, TimeUnit units);

	/**
	 * Sets the minimum number of Idle connections in the pool. Keeping a few open connections in the
	 * pool will facilitate quicker access max performance.
	 * 
	 * @param minimumPoolSize
	 *            The number of Idle connections in the pool
	 * @throws Exception
	 *             if an error occurs with creating an idle connection
	 */
	void setMinimumPoolSize(int minimumPoolSize) throws Exception;

	/**
	 * Sets the maximum number of connections available in the pool
	 * 
	 * @param maximumPoolSize
	 *            The maximum number of connections in the pool
	 */
	void setMaximumPoolSize(int maximumPoolSize);

	/**
	 * Sets the maximum number of connections during peak times. Connections will be closed down
	 * during pool maintenance and will be gradually decreased down to max pool size.
	 * 
	 * @param maximumConnections
	 *            The number maximum connections allowed during peak time
	 */
	void setMaximumConnections(int maximumConnections);

	/**
	 * Return the current statistics for the connection pool.
	 * 
	 * @return current statistics for the connection pool
	 */
	ConnectionPoolStatistics getConnectionPoolStatistics();

	/**
	 * @param typeName
	 *            the name of the UDT to add
	 * @param javaClass
	 *            to add
	 * @return actually a Class&lt;? extends java.sql.SQLData&gt; but it is not explicitly defined
	 *         in this interface.
	 * @throws SQLException
	 *             if the provided typeName is null; or if javaClass is not an instance of SQLData;
	 *             or if SQLData cannot be instantiated
	 */
	Class<?> addToTypeMap(String typeName, Class<?> javaClass) throws SQLException;

	/**
	 * @param typeMap
	 *            to add to the existing type map; overwrites any conflicting entries in the pool
	 * @throws SQLException
	 *             if any of the Map&lt;String,Class&lt;?&gt;&gt; instances contained in typeMap fail
	 *             the checks described in {@link #addToTypeMap(String, Class)} for the specified
	 *             String name and Class instance
	 */
	void addToTypeMap(Map<String, Class<?>> typeMap) throws SQLException;

	/**
	 * @param typeName
	 *            the name of the UDT to remove
	 * @return actually a Class&lt;? extends java.sql.SQLData&gt; but it is not explicitly defined
	 *         in this interface.
	 * @throws SQLException
	 *             if the provided typeName is null
	 */
	Class<?> removeFromTypeMap(String typeName) throws SQLException;

	/**
	 * @return the connection pool's type map
	 */
	Map<String, Class<?>> getTypeMap();

	/**
	 * @param typeMap
	 *            of Map&lt;String,Class&lt;?&gt;&gt; to assign to the pool
	 * @throws SQLException
	 *             if typeMap is null or if any of the Map&lt;String,Class&lt;?&gt;&gt; instances
	 *             contained in typeMap fail the checks described in
	 *             {@link #addToTypeMap(String, Class)} for the specified String name and Class
	 *             instance
	 */
	void setTypeMap(Map<String, Class<?>> typeMap) throws SQLException;

	/**
	 * @param lifeCycle
	 *            set or reset the connection pool lifecycle observer; may be null indicating the
	 *            pool is not to have a lifecycle observer
	 */
	void setLifeCycle(ConnectionPoolLifeCycle lifeCycle);
}
