/*
 * Wraps one physical JDBC connection and forwards almost every Connection call to it unchanged, so
 * statements, LOBs, metadata and transaction control come straight from the driver. The exception
 * is close(), which hands the wrapper back to its owner through release(this, true) and closes
 * nothing. Only physicalClose() closes the underlying connection, and con_ then stays null until
 * setConnection supplies another. Two extra methods reach driver features by casting to
 * DB2Connection, and a token given at construction is returned unchanged by getSecToken.
 */
package com.ibm.nosql.json.conpool;

import com.ibm.db2.jcc.DB2Connection;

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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Fields have no access modifier, so classes in this package can read or replace the physical
 * connection, owner and token directly.
 */
final public class PooledConnection implements Connection {

	// Physical connection.
	Connection con_;

	// The associated pool.
	Owner pool_;

	// Security token associated with this connection
	byte[] cookie_;

	// Package private constructor
	PooledConnection(Connection con, Owner pool) {
		con_ = con;
		pool_ = pool;
		// With no token, getSecToken returns null for this wrapper.
		cookie_ = null;
	}

	// Package private constructor
	PooledConnection(Connection con, Owner pool, byte[] cookie) {
		// The token array is kept by reference, so later changes the caller makes to that array
		// show through getSecToken.
		con_ = con;
		pool_ = pool;
		cookie_ = cookie;
	}

	/**
	 * Only the reference is replaced: the previous physical connection is neither closed nor
	 * checked, and settings such as autoCommit are not carried over.
	 */
	public void setConnection(Connection con) {
		con_ = con;
	}

	/**
	 * Returns the unwrapped connection; calling close() on it closes the physical connection
	 * directly and skips the owner's release.
	 */
	public Connection getConnection() {
		return con_;
	}

	@Override
	public void clearWarnings() throws SQLException {
		con_.clearWarnings();
	}

	// Hands the connection back to its owner instead of closing it.
	@Override
	public void close() throws SQLException {
		// The second argument is always true here; SingleConnectionDataSource ignores it and only
		// restores the autoCommit flag it recorded at hand-out.
		pool_.release(this, true);
	}

	/**
	 * If close() throws, con_ keeps its value; on success the reference is dropped, so no
	 * forwarding method, isClosed included, may be called until setConnection supplies a new
	 * connection.
	 */
	public void physicalClose() throws SQLException {
		con_.close();
		con_ = null;
	}

	@Override
	public void commit() throws SQLException {
		con_.commit();
	}

	/**
	 * Statements and other objects returned by the forwarding methods belong to the physical
	 * connection and are not wrapped, so nothing ties them to this wrapper or its owner.
	 */
	@Override
	public Statement createStatement() throws SQLException {
		return con_.createStatement();
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return con_.createStatement(resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return con_.createStatement(resultSetType, resultSetConcurrency);
	}

	/**
	 * SingleConnectionDataSource reads this at hand-out to learn which autoCommit value to restore
	 * on release.
	 */
	@Override
	public boolean getAutoCommit() throws SQLException {
		return con_.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return con_.getCatalog();
	}

	@Override
	public int getHoldability() throws SQLException {
		return con_.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return con_.getMetaData();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return con_.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return con_.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return con_.getWarnings();
	}

	/**
	 * close() does not close con_, so a wrapper already handed back can still report false here.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return con_.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return con_.isReadOnly();
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return con_.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return con_.prepareCall(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return con_.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return con_.prepareCall(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return con_.prepareStatement(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return con_.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		return con_.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		return con_.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		return con_.prepareStatement(sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return con_.prepareStatement(sql);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		con_.releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException {
		con_.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		con_.rollback(savepoint);
	}

	/**
	 * The new value goes straight to the physical connection and outlives close() unless the owner
	 * resets it on release.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		con_.setAutoCommit(autoCommit);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		con_.setCatalog(catalog);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		con_.setHoldability(holdability);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		con_.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return con_.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return con_.setSavepoint(name);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		con_.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		con_.setTypeMap(map);
	}

	/**
	 * Returns the stored array itself, or null when the two-argument constructor built this
	 * wrapper.
	 */
	public byte[] getSecToken() {
		return cookie_;
	}

	/**
	 * Casts without checking, so a physical connection that is not a DB2Connection fails here with
	 * ClassCastException, unlike isInDB2UnitOfWork.
	 */
	public void reuseDB2Connection(byte[] cookie, String user,
			String password, String userRegistry, byte[] userSecToken,
			String originalUser, Properties properties) throws SQLException {
		((DB2Connection) con_).reuseDB2Connection(cookie, user, password,
				userRegistry, userSecToken, originalUser, properties);
	}

	public boolean isInDB2UnitOfWork() throws SQLException {

		// A connection from any other driver is reported as outside a unit of work rather than
		// raising an error.
		if (con_ instanceof DB2Connection)
			return ((DB2Connection) con_).isInDB2UnitOfWork();
		else
			return false;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		return con_.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return con_.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return con_.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return con_.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return con_.createSQLXML();
	}

	@Override
	public Struct createStruct(String typeName, Object[] arributes)
			throws SQLException {
		return con_.createStruct(typeName, arributes);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return con_.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return con_.getClientInfo(name);
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return con_.isValid(timeout);
	}

	@Override
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		con_.setClientInfo(properties);
	}

	@Override
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		con_.setClientInfo(name, value);
	}

	/**
	 * Both wrapper queries go to the physical connection, so a request for PooledConnection itself
	 * is answered by the driver, not by this class.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return con_.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return con_.isWrapperFor(iface);
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		con_.abort(executor);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return con_.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return con_.getSchema();
	}

	/**
	 * Forwarded unchecked; under JDBC zero means no limit and a negative value makes the driver
	 * throw SQLException.
	 */
	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		con_.setNetworkTimeout(executor, milliseconds);

	}

	@Override
	public void setSchema(String schema) throws SQLException {
		con_.setSchema(schema);

	}
}
