/*
 * Hands each thread its own JDBC connection instead of sharing a pool of them. A ThreadLocal holds
 * the calling thread's UniversalPooledConnection, and the synchronized allConnections set holds
 * every live one across all threads. getConnection reuses the thread's cached connection only
 * while it is still in that set and not marked for disposal; otherwise it builds a new one through
 * connectionPoolDataSource and records it in both places. refresh only marks connections, and
 * returnConnection or the owning thread's next getConnection disposes them. Every step runs
 * through lifeCycle hooks whose exceptions are logged and swallowed.
 */
package com.ibm.arcs.database.universal.connection.pool;

import com.ibm.arcs.database.universal.JdbcObjectClosers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is basically a no-op connection pool implementation for simple use cases.  It doesn't
 * actually pool connections, it just keeps a handle to one connection per thread.
 */
public class ThreadLocalConnectionPool implements ConnectionPool {

	protected final Logger logger;
	/**
	 * Starts as a no-op so the hook wrappers have a target when no life cycle is supplied;
	 * volatile so that a replacement made through setLifeCycle is seen by threads running hooks
	 * without the lock.
	 */
	protected volatile ConnectionPoolLifeCycle lifeCycle = new NoOpConnectionPoolLifeCycle();

	private final DataSource dataSource;
	/**
	 * Built with this pool, so each pooled connection it produces carries a reference back to this
	 * pool.
	 */
	protected final UniversalConnectionPoolDataSource connectionPoolDataSource;
	/**
	 * Passed to the handed-out connection on every getConnection call; the typeMap methods below
	 * read and replace it under this object's lock.
	 */
	private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
	private final ConnectionPoolProperties poolProperties;

	/**
	 * Registered on every connection created by createNewConnection.
	 */
	private final PooledConnectionEventListener pooledConnectionEventListener;
	
	/**
	 * When set, getConnection throws and getIdleConnection returns null; open clears it again.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);
	
	// Statistics
	private AtomicLong totalActiveConnections = new AtomicLong();
	private AtomicLong totalNewConnectionsCreated = new AtomicLong();
	/**
	 * Millisecond totals held in plain longs and updated only in createNewConnection.
	 */
	private long totalConnectionAllocationTime = 0;
	private long lastNewConnectionAllocationTime = 0;
	private AtomicLong totalIdleConnections = new AtomicLong();
	private AtomicLong totalIdleConnectionsReused = new AtomicLong();

	private final ThreadLocal<UniversalPooledConnection> localConnection = new ThreadLocal<UniversalPooledConnection>() {
		@Override
		protected UniversalPooledConnection initialValue() {
			// A null value means this thread has no connection yet, which getConnection treats as
			// "create one".
			return null;
		}
	};
	
	/**
	 * Membership here decides whether a thread's cached connection is still valid; iterating it
	 * requires holding its lock, as refresh does.
	 */
	private final Set<UniversalPooledConnection> allConnections = Collections.synchronizedSet(new HashSet<UniversalPooledConnection>());

	public ThreadLocalConnectionPool(DataSource dataSource) {
		this(dataSource, new ConnectionPoolProperties());
	}
	
	public ThreadLocalConnectionPool(DataSource dataSource, ConnectionPoolProperties poolProperties) {
		this(dataSource, poolProperties, null);
	}

	/**
	 * A null lifeCycle keeps the no-op default, and initialize runs last, once dataSource,
	 * poolProperties and the listener are set.
	 */
	public ThreadLocalConnectionPool(DataSource dataSource, ConnectionPoolProperties poolProperties, ConnectionPoolLifeCycle lifeCycle) {
		this.dataSource = dataSource;
		this.poolProperties = poolProperties;
		if (lifeCycle != null) {
			this.lifeCycle = lifeCycle;
		}
		connectionPoolDataSource = new UniversalConnectionPoolDataSource(dataSource, this);

		logger = LoggerFactory.getLogger(ThreadLocalConnectionPool.class);
		
		this.pooledConnectionEventListener = new PooledConnectionEventListener(this);
		
		// Because initialize is overridable and called from the constructor, a subclass override
		// runs before that subclass's own field initializers.
		initialize();
	}	

	/**
	 * Method for sub-classes to override; by default sets all pool sizes to zero.
	 */
	protected void initialize() {
		// Changes the passed-in properties object in place, so a caller sharing it sees all four
		// sizes set to zero.
		poolProperties.setInitialPoolSize(0);
		poolProperties.setMinimumPoolSize(0);
		poolProperties.setMaximumPoolSize(0);
		poolProperties.setMaximumConnections(0);
	}
	
	@Override
	public synchronized void setLifeCycle(ConnectionPoolLifeCycle lifeCycle) {
		this.lifeCycle = lifeCycle;
	}

	@Override
	public DataSource getDataSource() {
		return dataSource;
	}

	@Override
	public ConnectionPoolProperties getPoolProperties() {
		return poolProperties;
	}

	@Override
	public Connection getConnection() throws SQLException {		
		// Fails with the unchecked IllegalStateException, not SQLException.
		if (closed.get()) {
			throw new IllegalStateException("Connection pool is closed");
		}
		
		beforeGetConnectionInternal();
		
		// Reuses this thread's connection unless refresh() marked it or it was already disposed. A
		// marked connection is disposed and replaced before being handed out.
		if (localConnection.get() == null || !allConnections.contains(localConnection.get())) {
			createNewConnection();
		} else if (localConnection.get().getConnection().getDisposeWhenReturned()) {
			disposeConnection(localConnection.get());
			createNewConnection();
		} else {
			// Reuse moves one connection from idle to active, reversing the counts made by
			// returnConnection.
			totalIdleConnectionsReused.incrementAndGet();
			totalIdleConnections.decrementAndGet();
			totalActiveConnections.incrementAndGet();
		}
		
		// Handed over on each request, not only at creation, so a map swapped in by setTypeMap
		// reaches a thread's existing connection as well.
		localConnection.get().getConnection().setTypeMap(typeMap);
		
		afterGetConnectionInternal(localConnection.get().getConnection());
		
		// Callers get the WrappedConnection, not the raw driver connection.
		return localConnection.get().getConnection();
	}
	
	/**
	 * If getPooledConnection throws, no counter, thread slot or set entry is touched and the
	 * SQLException reaches the caller.
	 */
	private void createNewConnection() throws SQLException {
		beforeNewConnectionCreationInternal();
		
		logger.debug("Creating new connection to service request");
		long connectionStartTime = System.currentTimeMillis();
		UniversalPooledConnection pooledConnection = connectionPoolDataSource.getPooledConnection();
		pooledConnection.addConnectionEventListener(pooledConnectionEventListener);
		Connection connection = pooledConnection.getConnection();
		
		// Measures the time around both calls in milliseconds: a start of 1000 and an end of 1030
		// records 30 and adds 30 to the total.
		lastNewConnectionAllocationTime = System.currentTimeMillis() - connectionStartTime;
		totalNewConnectionsCreated.incrementAndGet();
		totalActiveConnections.incrementAndGet();
		totalConnectionAllocationTime += lastNewConnectionAllocationTime;
		
		// Both the thread slot and the shared set must hold the connection, or the next
		// getConnection on this thread would create another.
		localConnection.set(pooledConnection);
		allConnections.add(pooledConnection);
		
		afterNewConnectionCreationInternal(connection);
	}

	@Override
	public Connection getIdleConnection() {
		if (closed.get()) {
			return null;
		}
		
		if (localConnection.get() != null) {
			totalIdleConnectionsReused.incrementAndGet();
		}
		if (localConnection.get() != null) {
			afterGetConnectionInternal(localConnection.get().getConnection());
			return localConnection.get().getConnection();
		} else {
			return null;
		}
	}

	@Override
	public void open() {
		closed.set(false);
	}

	@Override
	public void close() {
		// Setting the flag first makes new getConnection calls fail while the disposal loop runs.
		closed.set(true);
		while (!allConnections.isEmpty()) {
			// Takes a fresh first element each round because disposeConnection removes it from the
			// set; removing while iterating directly would throw ConcurrentModificationException.
			PooledConnection pc = allConnections.iterator().next();
			disposeConnection(pc);
		}
	}
	
	@Override
	public void closeNow() {
		closed.set(true);
		while (!allConnections.isEmpty()) {
			PooledConnection pc = allConnections.iterator().next();
			disposeConnection(pc);
		}
	}

	@Override
	public boolean isClosed() {
		return closed.get();
	}
	
	@Override
	public void refresh() {
		// A synchronized set must be locked by hand while iterating; only marks are set here, no
		// connection is closed.
		synchronized (allConnections) {
			for (UniversalPooledConnection upc : allConnections) {
				WrappedConnection.markForDisposalWhenReturned(upc.getConnection());
			}
		}
	}

	@Override
	public void returnConnection(PooledConnection pooledConnection) {
		try {
			Connection connection = pooledConnection.getConnection();
			if (connection instanceof WrappedConnection) {
				WrappedConnection wc = (WrappedConnection)connection;
				if (wc.getDisposeWhenReturned()) {
					logger.debug("pooled connection {} was marked to be disposed", pooledConnection.toString());
					disposeConnection(pooledConnection);
					return;
				}
			}
		} catch (SQLException e) {}
		
		beforeConnectionReturnInternal(pooledConnection);
		
		totalActiveConnections.decrementAndGet();
		totalIdleConnections.incrementAndGet();
		
		afterConnectionReturnInternal();
	}

	@Override
	public void disposeConnection(PooledConnection pooledConnection) {
		// Closes the pooled connection, drops it from allConnections and clears the calling
		// thread's slot; another thread holding the same connection notices at its next
		// getConnection because it is no longer in the set.
		beforeConnectionDisposeInternal(pooledConnection);
		
		totalActiveConnections.decrementAndGet();
		totalIdleConnections.decrementAndGet();
		
		JdbcObjectClosers.closeWithoutException(pooledConnection);
		allConnections.remove(pooledConnection);
		// Clears only the calling thread's entry, whichever thread the disposed connection
		// belonged to.
		localConnection.set(null);
		
		afterConnectionDisposeInternal();
	}

	/**
	 * Sizes and timeouts are accepted but ignored by this pool.
	 */
	@Override
	public void setSemaphoreTimeout(long timeout, TimeUnit unit) {
		// No-Op
	}

	@Override
	public void setIdleConnectionTimeout(long timeout, TimeUnit unit) {
		// No-Op
	}

	@Override
	public void setMinimumPoolSize(int minimumPoolSize) throws Exception {
		// No-Op
	}

	@Override
	public void setMaximumPoolSize(int maximumPoolSize) {
		// No-Op
	}

	@Override
	public void setMaximumConnections(int maximumConnections) {
		// No-Op
	}

	@Override
	public ConnectionPoolStatistics getConnectionPoolStatistics() {
		// The allocation total and the last allocation time are each passed for two of the
		// statistics parameters.
		return new BasicConnectionPoolStatistics(totalNewConnectionsCreated.get(),
				totalActiveConnections.get(), totalIdleConnectionsReused.get(), totalIdleConnections.get(), 
				totalConnectionAllocationTime, totalConnectionAllocationTime, 
				lastNewConnectionAllocationTime, lastNewConnectionAllocationTime);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Class<?> addToTypeMap(String name, Class<?> clazz) throws SQLException {
		// Returns the previous class for the name, or null if there was none, as Map.put does.
		return typeMap.put(name, clazz);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void addToTypeMap(Map<String, Class<?>> clazzes) throws SQLException {
		typeMap.putAll(clazzes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Class<?> removeFromTypeMap(String name) throws SQLException {
		return typeMap.remove(name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Map<String, Class<?>> getTypeMap() {
		// Returns the live map, not a copy.
		return typeMap;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setTypeMap(final Map<String, Class<?>> typeMap) {
		// Replaces the reference, so later getConnection calls pass the new map.
		this.typeMap = typeMap;
	}

	/**
	 * Each hook wrapper below catches any Exception from the life cycle and logs it, so a failing
	 * hook never stops a get, create, return or dispose.
	 */
	private void beforeGetConnectionInternal() {
		try {
			lifeCycle.beforeGetConnection(this, logger);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private void afterGetConnectionInternal(Connection connection) {
		try {
			lifeCycle.afterGetConnection(this, logger, connection);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private void beforeNewConnectionCreationInternal() {
		try {
			lifeCycle.beforeNewConnectionCreation(this, logger);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private void afterNewConnectionCreationInternal(Connection connection) {
		try {
			lifeCycle.afterNewConnectionCreation(this, logger, connection);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * A failure reading the connection is caught and logged the same way, and the hook is then
	 * skipped.
	 */
	private void beforeConnectionReturnInternal(PooledConnection pc) {
		try {
			Connection conn = pc.getConnection();
			lifeCycle.beforeConnectionReturn(this, logger, conn);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private void afterConnectionReturnInternal() {
		try {
			lifeCycle.afterConnectionReturn(this, logger);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private void beforeConnectionDisposeInternal(PooledConnection pc) {
		try {
			Connection conn = pc.getConnection();
			lifeCycle.beforeConnectionDispose(this, logger, conn);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private void afterConnectionDisposeInternal() {
		try {
			lifeCycle.afterConnectionDispose(this, logger);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
}
