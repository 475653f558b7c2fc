/*
 * Adds what JDBC-backed code needs to the transactional DB contract. That covers borrowing
 * connections, optionally tied to a session, and returning them, refreshing the pool, autocommit
 * control, raw SQL queries, and a hook that passes a database error and its connection to the DB's
 * exception processor. Each borrowed connection is meant to be given back through
 * returnConnection, as the collection code does in its finally blocks.
 */
package com.ibm.nosql.jdbc.client;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.TransactionalDB;

import java.sql.Connection;
import java.util.List;

/**
 * A DB kept in a relational database reached through JDBC.
 */
public interface JdbcDB extends TransactionalDB {

	/** The name of the database in the server, which may differ from the DB's name. */
	public String getDatabaseName();

	public Connection getConnection();

	public Connection getConnection(Session session);

	/** A pooled connection that is not in use, or null when there is none. */
	public Connection getIdleConnection();

	public void returnConnection(Connection connection);

	public void refreshConnections();

	public boolean hasOpenConnections();

	public boolean getAutoCommit();

	public void setAutoCommit(boolean autoCommit);

	/** Runs a query and returns its rows as documents. */
	public List<DBObject> sqlQuery(String sql);

	public JdbcDBExceptionProcessor getDBExceptionProcessor();

	public void processDatabaseException(Exception exception, Connection connection);

	public void processDatabaseException(Exception exception, Connection connection, String namespace);
}
