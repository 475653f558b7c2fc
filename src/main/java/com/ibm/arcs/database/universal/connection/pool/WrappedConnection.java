/*
 * Stands between callers and one physical JDBC connection handed out by a pool. Almost every
 * Connection method is passed straight to the physical connection; close() instead sends a
 * connectionClosed event from the pooled connection to the pool's listener, and dispose sends
 * connectionErrorOccurred. Prepared statements can be kept in an LruMap cache keyed by a
 * caller-chosen id; whichever path takes a statement out of the cache, whether eviction,
 * replacement, removal or clearing, closes it and tells the statement listener. The static helpers
 * accept any Connection and ignore those that are not a WrappedConnection.
 */
package com.ibm.arcs.database.universal.connection.pool;

import com.ibm.arcs.collections.map.LruMap;
import com.ibm.arcs.database.universal.JdbcObjectClosers;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection handed out by the pool for one physical connection. {@link #close()} hands the
 * physical connection back to the pool and leaves this wrapper usable, since the same wrapper is
 * handed out again. All other calls go to the physical connection. Prepared statements may be kept
 * in a per-connection cache; a statement leaving the cache is closed.
 */
public class WrappedConnection implements Connection {

	private static final Logger logger = LoggerFactory.getLogger(WrappedConnection.class);

	/**
	 * Every delegating method calls it directly; this class itself never calls close on it.
	 */
	private final Connection connection;
	/**
	 * Used as the source of every ConnectionEvent and StatementEvent this class sends, so
	 * listeners can tell which pooled connection is meant.
	 */
	private final UniversalPooledConnection pooledConnection;
	/**
	 * Receives connectionClosed from close() and connectionErrorOccurred from dispose.
	 */
	private final ConnectionEventListener connectionEventListener;
	/**
	 * Told of every cached statement that is closed when it leaves the cache.
	 */
	private final StatementEventListener statementEventListener;
	/**
	 * Guarded by synchronizing on the map itself around every get, put, remove and clear.
	 */
	private final LruMap<String, PreparedStatement> preparedStatementCache;

	// set by a pool refresh from another thread
	private volatile boolean disposeWhenReturned = false;

	/**
	 * The pool is read once, here, for the cache size, so the size is fixed for the life of the
	 * wrapper.
	 */
	public WrappedConnection(Connection connection, UniversalPooledConnection pooledConnection, ConnectionPool connectionPool,
			ConnectionEventListener connectionEventListener, StatementEventListener statementEventListener) {
		this.connection = connection;
		this.pooledConnection = pooledConnection;
		this.connectionEventListener = connectionEventListener;
		this.statementEventListener = statementEventListener;
		// The anonymous subclass hooks eviction so that a statement pushed out of a full cache is
		// closed and reported instead of being dropped while still open.
		this.preparedStatementCache = new LruMap<String, PreparedStatement>(
				connectionPool.getPoolProperties().getPreparedStatementCacheSize()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, PreparedStatement> eldest) {
				// The base rule decides alone; the statement is closed only when eviction will
				// happen, since closing on a false answer would close a statement that stays
				// cached.
				if (super.removeEldestEntry(eldest)) {
					closeCachedStatement(eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Gets the physical connection.
	 */
	public Connection getWrappedConnection() {
		// Calls made on the returned object bypass this wrapper, so closing it closes the physical
		// connection rather than handing it back.
		return connection;
	}

	/**
	 * Reports the flag set by markForDisposalWhenReturned; close() in this class does not read it.
	 */
	public boolean getDisposeWhenReturned() {
		return disposeWhenReturned;
	}

	/**
	 * Marks a pooled connection to be disposed of, instead of reused, when it is returned. Does
	 * nothing for a connection the pool did not wrap.
	 */
	public static void markForDisposalWhenReturned(Connection connection) {
		// instanceof is false for null, so a null connection is ignored as well.
		if (connection instanceof WrappedConnection) {
			((WrappedConnection) connection).disposeWhenReturned = true;
		}
	}

	/**
	 * Closes and drops the cached prepared statements of a pooled connection. Does nothing for a
	 * connection the pool did not wrap.
	 */
	public static void clearPreparedStatementCache(Connection connection) {
		if (connection instanceof WrappedConnection) {
			((WrappedConnection) connection).clearPreparedStatementCache();
		}
	}

	/**
	 * Has the pool dispose of a pooled connection, closing the physical connection. Does nothing
	 * for a connection the pool did not wrap.
	 */
	public static void dispose(Connection connection) {
		// Statements are closed and reported before the listener hears of the error, so none stays
		// open past the disposal; the error event rather than connectionClosed is what sets this
		// apart from close().
		if (connection instanceof WrappedConnection) {
			WrappedConnection wc = (WrappedConnection) connection;
			wc.clearPreparedStatementCache();
			// Built without an SQLException, so getSQLException on the event returns null.
			wc.connectionEventListener.connectionErrorOccurred(new ConnectionEvent(wc.pooledConnection));
		}
	}

	/**
	 * Locked even for reading because other threads may put or remove at the same time. The
	 * statement stays cached; closing it yourself leaves a closed statement under the id.
	 */
	public PreparedStatement getPreparedStatementFromCache(String id) {
		synchronized (preparedStatementCache) {
			return preparedStatementCache.get(id);
		}
	}

	/**
	 * Caches a prepared statement under an id, closing a different statement cached under the
	 * same id. A cache size below 1 keeps nothing.
	 */
	public void addPreparedStatementToCache(String id, PreparedStatement preparedStatement) {
		// With a size below 1 the statement is neither cached nor closed, so the caller still owns
		// it and must close it.
		if (preparedStatementCache.getMaximumEntries() < 1) {
			return;
		}
		PreparedStatement previous;
		synchronized (preparedStatementCache) {
			previous = preparedStatementCache.put(id, preparedStatement);
		}
		// Re-adding the same object under its id must not close it, which the identity check
		// prevents. Closing runs outside the lock, so other threads are not held up while the
		// driver closes the statement.
		if (previous != null && previous != preparedStatement) {
			closeCachedStatement(previous);
		}
	}

	public void removePreparedStatementFromCache(String id) {
		PreparedStatement removed;
		synchronized (preparedStatementCache) {
			removed = preparedStatementCache.remove(id);
		}
		// An unknown id removes nothing and closes nothing.
		if (removed != null) {
			closeCachedStatement(removed);
		}
	}

	private void clearPreparedStatementCache() {
		List<PreparedStatement> removed;
		synchronized (preparedStatementCache) {
			// The values are copied and the map cleared under the lock, then closed outside it;
			// with three cached statements this makes three closes and three statementClosed
			// events.
			removed = new ArrayList<PreparedStatement>(preparedStatementCache.values());
			preparedStatementCache.clear();
		}
		for (PreparedStatement preparedStatement : removed) {
			closeCachedStatement(preparedStatement);
		}
	}

	private void closeCachedStatement(PreparedStatement preparedStatement) {
		// Shared by every path out of the cache, so the trace log and the statementClosed event
		// happen for each statement that leaves it.
		logger.trace("closing prepared statement {} leaving the cache", preparedStatement);
		JdbcObjectClosers.closeWithoutException(preparedStatement);
		statementEventListener.statementClosed(new StatementEvent(pooledConnection, preparedStatement));
	}

	/**
	 * Hands the physical connection back to the pool. The physical connection stays open and this
	 * wrapper stays usable.
	 */
	@Override
	public void close() throws SQLException {
		// The cache and its statements stay as they are, ready for the next holder of this
		// wrapper; each call sends another event, and nothing checks for a repeat.
		connectionEventListener.connectionClosed(new ConnectionEvent(pooledConnection));
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports on the physical connection, so it stays false after close() on this wrapper.
		return connection.isClosed();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return connection.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		connection.setTypeMap(map);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Checks the physical connection before asking its driver, so unwrap(Connection.class)
		// returns the physical connection itself.
		if (iface.isInstance(connection)) {
			return iface.cast(connection);
		}
		return connection.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Uses the same two steps as unwrap, so the two agree.
		return iface.isInstance(connection) || connection.isWrapperFor(iface);
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Plain statements are not tracked by this wrapper, so closing them is left to the caller.
		return connection.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Always prepares a new statement on the physical connection; the cache is only read
		// through getPreparedStatementFromCache.
		return connection.prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return connection.prepareCall(sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return connection.nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Changes to auto-commit and other session settings stay on the physical connection;
		// close() does not restore them before the wrapper is handed out again.
		connection.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		connection.commit();
	}

	@Override
	public void rollback() throws SQLException {
		connection.rollback();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		connection.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		connection.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return connection.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		connection.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return connection.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return connection.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		connection.clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		connection.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return connection.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return connection.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return connection.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		connection.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		connection.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return connection.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return connection.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return connection.prepareStatement(sql, columnNames);
	}

	@Override
	public Clob createClob() throws SQLException {
		return connection.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return connection.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return connection.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return connection.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// Checks the physical connection, so it says nothing about whether the pool currently has
		// this wrapper handed out.
		return connection.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		connection.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		connection.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return connection.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return connection.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return connection.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return connection.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		connection.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return connection.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		// Goes to the physical connection directly; no ConnectionEvent is sent and the statement
		// cache is left as it is.
		connection.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		connection.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return connection.getNetworkTimeout();
	}
}
