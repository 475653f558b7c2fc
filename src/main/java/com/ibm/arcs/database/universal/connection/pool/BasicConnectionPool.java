package com.ibm.arcs.database.universal.connection.pool;

import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection pool with no background maintenance thread. Because
 * harvestExpiredIdleConnectionsWhileReturning returns false, returning a connection does not
 * remove expired idle connections either.
 */
public class BasicConnectionPool extends AbstractConnectionPool {

	/**
	 * Construct and open an instance of this class to provide and manage JDBC connections to the
	 * provided {@link DataSource} instance. JDBC connections returned from this class are to be
	 * pooled and reused.
	 * <p>
	 * Pool properties will be set to the default values.
	 * 
	 * @param dataSource
	 *            data source for JDBC connections that are to be pooled and managed
	 * 
	 */
	public BasicConnectionPool(final DataSource dataSource) {
		// This constructor and the next two do not pass a lifecycle observer to the superclass.
		super(dataSource, new ConnectionPoolProperties());
	}

	/**
	 * Construct and open an instance of this class to provide and manage JDBC connections to the
	 * provided {@link DataSource} instance. JDBC connections returned from this class are to be
	 * pooled and reused.
	 * 
	 * @param dataSource
	 *            data source for JDBC connections that are to be pooled and managed
	 * @param properties
	 *            data source properties
	 */
	public BasicConnectionPool(final DataSource dataSource, final Properties properties) {
		super(dataSource, new ConnectionPoolProperties(properties));
	}

	/**
	 * Construct and open an instance of this class to provide and manage JDBC connections to the
	 * provided {@link DataSource} instance. JDBC connection returned from this class are to be
	 * pooled and reused.
	 * 
	 * @param dataSource
	 *            data source for JDBC connections that are to be pooled and managed
	 * @param poolProperties
	 *            connection pool properties
	 */
	public BasicConnectionPool(final DataSource dataSource,
			final ConnectionPoolProperties poolProperties) {
		super(dataSource, poolProperties);
	}

	/**
	 * Construct and open an instance of this class to provide and manage JDBC connections to the
	 * provided {@link DataSource} instance. JDBC connections returned from this class are to be
	 * pooled and reused.
	 * <p>
	 * This constructor also allows an additional instance that can be notified of connection pool
	 * events.
	 * 
	 * @param dataSource
	 *            data source for JDBC connections that are to be pooled and managed
	 * @param poolProperties
	 *            connection pool properties
	 * @param eventNotifier
	 *            observe the connection pool lifecycle while the connection pool is operating
	 */
	public BasicConnectionPool(final DataSource dataSource,
			final ConnectionPoolProperties poolProperties,
			final ConnectionPoolLifeCycle eventNotifier) {
		super(dataSource, poolProperties, eventNotifier);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.arcs.database.universal.connection.pool.AbstractConnectionPool#harvestExpiredIdleConnectionsWhileReturning
	 * ()
	 */
	@Override
	protected boolean harvestExpiredIdleConnectionsWhileReturning() {
		// False, so expired idle connections are not removed as part of returning a connection.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.arcs.database.universal.connection.pool.AbstractConnectionPool#getLogger()
	 */
	@Override
	protected Logger getLogger() {
		// When the inherited logger field is null, a logger for this class is looked up on each
		// call.
		if (logger == null) {
			return LoggerFactory.getLogger(BasicConnectionPool.class);
		}
		return logger;
	}
}
