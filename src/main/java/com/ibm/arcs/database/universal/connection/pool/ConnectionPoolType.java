package com.ibm.arcs.database.universal.connection.pool;

import java.text.MessageFormat;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * The types of connection pools available.
 *
 */
public enum ConnectionPoolType {

  /**
   * A connection pool that simply uses the datasource directly to get new
   * connections. Note that this "pool" does not support all the aspects
   * of a connection pool and does no pooling.
   *
   * @see DataSourceAsConnectionPool
   */
  NONE("none"),

  /**
   * A database connection pool implementation that will supply new connections
   * and cache idle connections in the connection pool as they are returned.
   * State of pooled connections will not be managed nor will there be any
   * periodic processing of the connections.
   * @see BasicConnectionPool
   */
  BASIC("basic"),

  /**
   * A database connection pool implementation that will periodically manage the
   * pooled connections. A maximum number of connections allowed can be managed
   * and the pool size managed between the specified limits. The allocation of
   * a new connection will possibly block if the maximum number of connections
   * have been allocated.
   * @see AdvancedConnectionPool
   */
  ADVANCED("advanced"),

  /**
   * A database connection pool implementation that allocates a number of
   * connection that are automatically rebound to the same thread once requested
   * for use by a thread.
   */
  THREAD_LOCAL("threadLocal");

  /** The string identifier of this connection pool type */
  private final String identifier;

  /**
   * Creates a new instance of {@link ConnectionPoolType} using the specified
   * identifier for this connection pool type.
   * @param identifier the identifier of the connection pool
   */
  private ConnectionPoolType(String identifier) {
    this.identifier = identifier;
  }

  /**
   * Gets the String identifier for this connection pool type.
   * @return the string identifer for this connection pool
   */
  public final String identifier() {
    return this.identifier;
  }

  /**
   * Gets all of the identifiers for each of the constants defined by this
   * enumeration instance. This will allow code to determine the possible
   * connection pool types based on a string identifier of the connection
   * pool type.
   * @return all of the identifiers of the constants defined by this
   *      enumeration
   */
  public final static String[] identifiers() {
    // The array follows declaration order: "none", "basic", "advanced", "threadLocal".
    final ConnectionPoolType[] types = ConnectionPoolType.values();
    final String[] identifiers = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      identifiers[i] = types[i].identifier;
    }
    return identifiers;
  }

  /**
   * Gets the matching {@link ConnectionPoolType} for the supplied
   * {@link ConnectionPoolType#identifier()}. If there is no matching
   * {@link ConnectionPoolType#identifier()} an exception is thrown.
   * @param identifier the {@link ConnectionPoolType#identifier()} value of the
   *      connection pool type to get
   * @return the connection pool type with the corresponding identifier
   */
  public final static ConnectionPoolType fromIdentifier(String identifier) {
    ConnectionPoolType type = null;
    final ConnectionPoolType[] types = ConnectionPoolType.values();
    for (int i = 0; i < types.length; i++) {
      // The comparison is called on the constant's identifier, so a null argument matches nothing.
      // It then throws IllegalArgumentException, not NullPointerException.
      if (types[i].identifier.equals(identifier)) {
        type = types[i];
        break;
      }
    }

    // No fallback type is chosen. Callers get an exception for any text that is not one of
    // identifiers().
    if (type == null) {
      throw new IllegalArgumentException(createUnrecognizedMessage(identifier));
    }

    return type;
  }

  /**
   * Creates an error message for when the connection pool type requested is
   * not recognized.
   * @param identifier the identifier that was supplied that didn't represent
   *        any known connection pool type
   * @return the formatted error message
   */
  private final static String createUnrecognizedMessage(String identifier) {
    // MessageFormat prints a null identifier as "null". A single quote added to this pattern would
    // start a quoted section and hide {0}.
    return MessageFormat.format("Unrecognized connection pool type of {0} " +
    		"specified", identifier);
  }

  /**
   * Creates anew instance of {@link ConnectionPool} of the specified
   * type.
   * @param dataSource the underlying data source used to get the database
   *        connections
   * @param properties the properties used to configure the connection pool
   * @return a new instance of the connection pool of the specified type
   * @see #newConnectionPool(DataSource, ConnectionPoolProperties)
   * @see ConnectionPoolProperties
   */
  public final ConnectionPool newConnectionPool(DataSource dataSource,
      Properties properties) {
    // The Properties object is wrapped by reference without adding defaults, so missing keys use
    // each Property default when read.
    return this.newConnectionPool(dataSource,
        new ConnectionPoolProperties(properties));
  }

  /**
   * Creates a new instance of {@link ConnectionPool} of the specified type
   * and using the connection pool properties specified.
   * @param dataSource the underlying data source used to get the database
   *        connections
   * @param poolProperties the properties used to configure the connection pool
   * @return a new instance of the connection pool of the specified type
   * @see #newConnectionPool(DataSource, Properties)
   */
  public final ConnectionPool newConnectionPool(DataSource dataSource,
      ConnectionPoolProperties poolProperties) {
    // The null lifeCycle here is passed on unchanged. Each pool constructor decides what a null
    // life cycle means.
    return this.newConnectionPool(dataSource, poolProperties, null);
  }

  /**
   * Creates a new instance of {@link ConnectionPool} of the specified type
   * and using the connection pool properties and life cycle specified.
   * @param dataSource the underlying data source used to get the database
   *        connections
   * @param poolProperties the properties used to configure the connection pool
   * @param lifeCycle the type of life cycle to apply to a connection pool
   * @return a new instance of the connection pool of the specified type
   */
  public final ConnectionPool newConnectionPool(DataSource dataSource,
      ConnectionPoolProperties poolProperties, ConnectionPoolLifeCycle lifeCycle) {
    final ConnectionPool pool;
    switch (this) {
    case ADVANCED:
      pool = new AdvancedConnectionPool(dataSource, poolProperties, lifeCycle);
      break;
    case BASIC:
      pool = new BasicConnectionPool(dataSource, poolProperties, lifeCycle);
      break;
    case NONE:
      // The NONE pool takes no properties. poolProperties is ignored, and the pool keeps its own
      // default-filled instance.
      pool = new DataSourceAsConnectionPool(dataSource, lifeCycle);
      break;
    case THREAD_LOCAL:
      pool = new ThreadLocalConnectionPool(dataSource, poolProperties,
          lifeCycle);
      break;
    // With the four constants this branch cannot be reached. A new constant must get its own case,
    // or creating that pool type throws RuntimeException.
    default:
      throw new RuntimeException(createUnrecognizedMessage(this.name()));
    }
    return pool;
  }
}
