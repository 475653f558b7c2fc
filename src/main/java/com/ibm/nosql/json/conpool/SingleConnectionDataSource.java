package com.ibm.nosql.json.conpool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Hands out the same wrapped connection on every request, so callers share one physical connection
 * and its transaction state.
 */
public class SingleConnectionDataSource implements DataSource, Owner {

	// The single wrapped connection.
	PooledConnection con_;

	// autoCommit flag of connection when it was handed out
	boolean autoCommit_;

	// Constructor that accepts a single connection.
	public SingleConnectionDataSource(Connection con) {
		con_ = new PooledConnection(con, this);
	}

	/**
	 * Set the underlying connection.
	 * 
	 * @param con
	 */
	public void setConnection(Connection con) throws SQLException {
		con_.setConnection(con);
	}

	/**
	 * Get a PooledConnection. The parameters are ignored.
	 * 
	 */
	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		// Records autoCommit at each hand-out; a second getConnection before release overwrites
		// the value that release restores.
		autoCommit_ = con_.getAutoCommit();
		return con_;
	}

	/**
	 * Gets the single connection.
	 * 
	 */
	@Override
	public Connection getConnection() throws SQLException {
		// Username and password are ignored, so passing null is fine.
		return getConnection(null, null);
	}

	/**
	 * Releases a connection, restoring the autoCommit flag it had when it
	 * was handed out.
	 * 
	 * @param con
	 *            The connection to be released.
	 * 
	 * @param physicallyReusable
	 *            Not used.
	 */
	@Override
	public void release(PooledConnection con, boolean physicallyReusable)
			throws SQLException {
		// Only autoCommit is restored on release; other settings changed by the caller, and any
		// open transaction, stay on the shared connection.
		if (con.getAutoCommit() != autoCommit_)
			con.setAutoCommit(autoCommit_);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {

		return null;
	}

	@Override
	public int getLoginTimeout() throws SQLException {

		return 0;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {

	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {

	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

}
