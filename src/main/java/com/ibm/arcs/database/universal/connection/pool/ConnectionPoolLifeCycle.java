package com.ibm.arcs.database.universal.connection.pool;

import java.sql.Connection;

import org.slf4j.Logger;

/**
 * An observer (part of the observable/observer pair) for connection pool life cycle events.
 * <p>
 * This interface provides methods that are used to inspect the connections within the lifecycle
 * of a connection pool.
 */
public interface ConnectionPoolLifeCycle {

	/**
	 * Invoked immediately before an attempt is made to get a connection within the connection
	 * pool.
	 * <p>
	 * A connection may already be available for reuse, or a new connection may need to be created.
	 * 
	 * @param source
	 *            connection pool where this event occurred
	 * @param logger
	 *            logging for this event
	 */
	void beforeGetConnection(ConnectionPool source, Logger logger);

	/**
	 * Invoked immediately after an attempt is made to get a connection within the connection pool.
	 * <p>
	 * If the attempt was unsuccessful, the connection pool may throw an exception very shortly after
	 * this event.
	 * 
	 * @param source
	 *            connection pool where this event occurred
	 * @param logger
	 *            logging for this event
	 * @param connectionObtained
	 *            from the pool
	 */
	void afterGetConnection(ConnectionPool source, Logger logger, Connection connectionObtained);

	/**
	 * Invoked immediately before the pool will attempt to create a new connection.
	 * 
	 * @param source
	 *            connection pool where this event occurred
	 * @param logger
	 *            logging for this event
	 */
	void beforeNewConnectionCreation(ConnectionPool source, Logger logger);

	/**
	 * Invoked immediately after the pool will successfully create a new connection.
	 * 
	 * @param source
	 *            connection pool where this event occurred
	 * @param logger
	 *            logging for this event
	 * @param connectionCreated
	 *            by the pool; will be null if the event was unsuccessful
	 */
	void afterNewConnectionCreation(ConnectionPool source, Logger logger,
			Connection connectionCreated);

	/**
	 * Invoked immediately before a connection will be returned to the pool for reuse in another
	 * transaction.
	 * 
	 * @param source
	 *            connection pool where this event occurred
	 * @param logger
	 *            logging for this event
	 * @param connectionToRelease
	 *            into the pool for reuse by another consumer
	 */
	void beforeConnectionReturn(ConnectionPool source, Logger logger,
			Connection connectionToRelease);

	/**
	 * Invoked immediately after a connection has been returned to the pool for reuse in another
	 * transaction.
	 * 
	 * @param source
	 *            connection pool where this event occurred
	 * @param logger
	 *            logging for this event
	 */
	void afterConnectionReturn(ConnectionPool source, Logger logger);

	/**
	 * Invoked immediately before a connection will be disposed of by the pool.
	 * 
	 * @param source
	 *            connection pool where this event occurred
	 * @param logger
	 *            logging for this event
	 * @param connectionToDispose
	 *            by the connection pool
	 */
	void beforeConnectionDispose(ConnectionPool source, Logger logger,
			Connection connectionToDispose);

	/**
	 * Invoked immediately after a connection has been disposed of and removed by the pool.
	 * 
	 * @param source
	 *            connection pool where this event occurred
	 * @param logger
	 *            logging for this event
	 */
	void afterConnectionDispose(ConnectionPool source, Logger logger);

}
