package com.ibm.arcs.database.universal.connection.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Convert a {@link ConnectionPool} instance into a {@link DataSource} instance.
 */
public class ConnectionPoolAsDataSource implements DataSource {

	private final ConnectionPool pool;

	/**
	 * @param pool
	 *            underlying connection pool to be used by this data source
	 */
	public ConnectionPoolAsDataSource(ConnectionPool pool) {
		this.pool = pool;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.CommonDataSource#getLogWriter()
	 */
	@Override
	public PrintWriter getLogWriter() throws SQLException {
		// The log writer and login timeout calls go to the pool's underlying data source, not to
		// the pool.
		return pool.getDataSource().getLogWriter();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.CommonDataSource#setLogWriter(java.io.PrintWriter)
	 */
	@Override
	public void setLogWriter(PrintWriter logWriter) throws SQLException {
		pool.getDataSource().setLogWriter(logWriter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.CommonDataSource#getLoginTimeout()
	 */
	@Override
	public int getLoginTimeout() throws SQLException {
		return pool.getDataSource().getLoginTimeout();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.CommonDataSource#setLoginTimeout(int)
	 */
	@Override
	public void setLoginTimeout(int timeout) throws SQLException {
		pool.getDataSource().setLoginTimeout(timeout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	@Override
	public boolean isWrapperFor(Class<?> clazz) throws SQLException {
		// The wrapper queries go to the underlying data source, so this object never reports
		// wrapping the pool itself.
		return pool.getDataSource().isWrapperFor(clazz);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	@Override
	public <T> T unwrap(Class<T> clazz) throws SQLException {
		return pool.getDataSource().unwrap(clazz);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.DataSource#getConnection()
	 */
	@Override
	public Connection getConnection() throws SQLException {
		// Connections come from the pool and are meant to go back to it.
		return pool.getConnection();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
	 */
	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		String message = "getConnection with altered username and password is not supported";//$NON-NLS-1$
		// This is an unchecked exception, so a caller that catches only SQLException will not
		// catch it.
		throw new UnsupportedOperationException(message);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.CommonDataSource#getParentLogger()
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// This always throws, whatever the underlying data source supports.
		throw new SQLFeatureNotSupportedException();
	}
}
