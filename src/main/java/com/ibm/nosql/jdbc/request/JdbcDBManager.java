/*
 * Extends DBManager with JDBC-specific ways to obtain connections: a connection pool per database
 * and a single direct connection with extra data source properties. GenericJdbcDBManager
 * implements both by reading the driver, URL and properties from the session's JSON URL.
 */
package com.ibm.nosql.jdbc.request;

import com.ibm.arcs.database.universal.connection.pool.ConnectionPool;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.request.DBManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

//---------------------------------------------------------------------------------------------
public interface JdbcDBManager extends DBManager
{
	public static final String FIELD_DATABASE_NAME="databaseName";
	
	//-----------------------------------------------------------------------------------------
	public ConnectionPool newConnectionPool(SessionOptions sessionOptions,String dbName,String databaseName,String localeString);
	public Connection newConnection(SessionOptions sessionOptions,String dbName,Properties extraDataSourceProperties) throws SQLException;
}
//---------------------------------------------------------------------------------------------
