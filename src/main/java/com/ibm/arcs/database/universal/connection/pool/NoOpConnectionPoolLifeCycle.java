package com.ibm.arcs.database.universal.connection.pool;

import java.sql.Connection;

import org.slf4j.Logger;

/**
 * An implementation of {@link ConnectionPoolLifeCycle} that does nothing. This
 * is the default value for a {@link ConnectionPool}'s life cycle.
 *
 */
public class NoOpConnectionPoolLifeCycle implements ConnectionPoolLifeCycle {

  /**
   * @see ConnectionPoolLifeCycle#beforeGetConnection(ConnectionPool, Logger)
   */
  @Override
  public void beforeGetConnection(ConnectionPool pool, Logger logger) {
    // nothing to do
  }

  /**
   * @see ConnectionPoolLifeCycle#afterGetConnection(ConnectionPool, Logger, Connection)
   */
  @Override
  public void afterGetConnection(ConnectionPool pool, Logger logger,
      Connection connection) {
    // nothing to do
  }

  /**
   * @see ConnectionPoolLifeCycle#beforeNewConnectionCreation(ConnectionPool, Logger)
   */
  @Override
  public void beforeNewConnectionCreation(ConnectionPool pool, Logger logger) {
    // nothing to do
  }

  /**
   * @see ConnectionPoolLifeCycle#afterNewConnectionCreation(ConnectionPool, Logger, Connection)
   */
  @Override
  public void afterNewConnectionCreation(ConnectionPool pool, Logger logger,
      Connection connection) {
    // nothing to do
  }

  /**
   * @see ConnectionPoolLifeCycle#beforeConnectionReturn(ConnectionPool, Logger, Connection)
   */
  @Override
  public void beforeConnectionReturn(ConnectionPool pool, Logger logger,
      Connection connection) {
    // nothing to do
  }

  /**
   * @see ConnectionPoolLifeCycle#afterConnectionReturn(ConnectionPool, Logger)
   */
  @Override
  public void afterConnectionReturn(ConnectionPool pool, Logger logger) {
    // nothing to do
  }

  /**
   * @see ConnectionPoolLifeCycle#beforeConnectionDispose(ConnectionPool, Logger, Connection)
   */
  @Override
  public void beforeConnectionDispose(ConnectionPool pool, Logger logger,
      Connection connection) {
    // nothing to do
  }

  /**
   * @see ConnectionPoolLifeCycle#afterConnectionDispose(ConnectionPool, Logger)
   */
  @Override
  public void afterConnectionDispose(ConnectionPool pool, Logger logger) {
    // nothing to do
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    // The output is always "NoOpConnectionPoolLifeCycle []". The class holds no state, so all
    // instances behave alike, and no hook ever touches the pool or the connection.
    final StringBuilder builder = new StringBuilder();
    builder.append("NoOpConnectionPoolLifeCycle [");
    builder.append("]");
    return builder.toString();
  }
}
