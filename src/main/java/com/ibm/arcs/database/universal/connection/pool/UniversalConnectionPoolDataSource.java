/*
 * Turns a plain DataSource into a ConnectionPoolDataSource. getPooledConnection takes a raw
 * connection from the wrapped source and wraps it in a UniversalPooledConnection tied to the given
 * pool. getConnection, unwrap, isWrapperFor and getParentLogger pass straight through to the
 * wrapped source. The log writer and login timeout are only stored here and never forwarded.
 */
package com.ibm.arcs.database.universal.connection.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

public class UniversalConnectionPoolDataSource implements DataSource, ConnectionPoolDataSource {

	private final DataSource dataSource;
	private final ConnectionPool connectionPool;
	
	private PrintWriter logWriter;
	/**
	 * Stored and returned only; it is not passed on to the wrapped data source.
	 */
	private int loginTimeout = 0;

	public UniversalConnectionPoolDataSource(DataSource dataSource, ConnectionPool connectionPool) {
		this.dataSource = dataSource;
		this.connectionPool = connectionPool;
	}
	
	@Override
	public synchronized PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}
	
	@Override
	public synchronized void setLogWriter(PrintWriter logWriter) throws SQLException {
		this.logWriter = logWriter;
	}
	
	@Override
	public synchronized void setLoginTimeout(int seconds) throws SQLException {
		this.loginTimeout = seconds;
	}
	
	@Override
	public synchronized int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	@Override
	public UniversalPooledConnection getPooledConnection() throws SQLException {
		// An SQLException from the wrapped source propagates before any pooled object is built.
		Connection connection = dataSource.getConnection();
		return new UniversalPooledConnection(connection, connectionPool);
	}

	@Override
	public UniversalPooledConnection getPooledConnection(String user, String password) throws SQLException {
		Connection connection = dataSource.getConnection(user, password);
		return new UniversalPooledConnection(connection, connectionPool);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return dataSource.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return dataSource.isWrapperFor(iface);
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Returns the raw connection, neither wrapped nor tracked by the pool.
		return dataSource.getConnection();
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException {
		return dataSource.getConnection(user, password);
	}

	/* (non-Javadoc)
	 * @see javax.sql.CommonDataSource#getParentLogger()
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return dataSource.getParentLogger();
	}

}
