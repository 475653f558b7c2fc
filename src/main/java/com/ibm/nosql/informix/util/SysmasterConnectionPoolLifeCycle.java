package com.ibm.nosql.informix.util;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPool;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolLifeCycle;
import com.ibm.arcs.database.universal.connection.pool.NoOpConnectionPoolLifeCycle;
import com.ibm.nosql.jdbc.SqlLogUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import org.slf4j.Logger;

/**
 * Pool hook that keeps handed-out connections on sysmaster and sets dirty-read isolation on newly
 * created ones.
 */
public class SysmasterConnectionPoolLifeCycle extends NoOpConnectionPoolLifeCycle implements ConnectionPoolLifeCycle {


  private static final String database = "sysmaster";

  /*
   * Connections given out by the connection pool are switched to the
   * sysmaster database if they currently point at another one.
   */
  @Override
  public void afterGetConnection(ConnectionPool pool, Logger logger, Connection connection) {

    Statement stmt = null;

    try {
      String currentDatabase = InformixConnectionPoolLifeCycle.getCurrentDatabase(connection);

      // Skips the DATABASE statement when the connection is already on sysmaster, so most
      // checkouts cost no extra round trip.
      if (!database.equals(currentDatabase)) {

        try {
          String setDatabase = "DATABASE " + database;
          SqlLogUtils.logSql(setDatabase, logger);

          stmt = connection.createStatement();
          stmt.execute(setDatabase);

        } catch (SQLException e) {
          String message = MessageFormat.format("Unable to change database to {0}", database);
          logger.error(message, e);
        }
      }
    } finally {
      // Closed in finally so the statement is released even when execute throws.
      JdbcObjectClosers.closeWithoutException(stmt);
    }
  }

  /**
   * If the isolation statement fails, the exception is swallowed and the connection keeps the
   * server default isolation.
   */
  @Override
  public void afterNewConnectionCreation(ConnectionPool pool, Logger logger, Connection connection) {
    Statement stmt = null;
    try {
      // set the isolation level of new connections to dirty read
      stmt = connection.createStatement();
      String setIsolation = "SET ISOLATION DIRTY READ";
      SqlLogUtils.logSql(setIsolation, logger);
      stmt.execute(setIsolation);


    } catch (SQLException e) {
      // this is ok, we will leave it set to default
    } finally {
      JdbcObjectClosers.closeWithoutException(stmt);
    }
  }

}
