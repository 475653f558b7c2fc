/*
 * A collection whose documents live in one table, reached through its JDBC DB and a connection.
 */
package com.ibm.nosql.jdbc.client;

import com.ibm.nosql.client.DBCollection;

import java.sql.Connection;

/**
 * A collection kept in a table of a JDBC database.
 */
public interface JdbcDBCollection extends DBCollection {

	@Override
	public JdbcDB getDB();

	public Connection getConnection();

	public String getTableName();
}
