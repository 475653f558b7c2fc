/*
 * Maps SQL error codes to recovery actions. The constructor parses a JSON document from the
 * session options once, into four fixed, unmodifiable code sets. processDatabaseException then
 * gathers every error code in the exception's cause and next-exception chain and runs each action
 * whose set holds any of them. Several actions can fire for one exception, in the order pools,
 * connection, collection cache, prepared statements.
 */
package com.ibm.nosql.jdbc.client;

import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.util.NamespaceUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.BSONObject;
import org.slf4j.Logger;

import com.mongodb.util.JSON;

/**
 * Acts on the database error codes named in database.onException.errorCodes: closePools refreshes
 * the DB's connections, disposeOfConnection drops the connection when it is returned,
 * removeCollectionFromCache forgets the namespace's collection and reprepareStatement clears the
 * connection's prepared statements.
 */
public class JdbcDBExceptionProcessor {

	public static final String CLOSE_POOLS = "closePools";
	public static final String DISPOSE_OF_CONNECTION = "disposeOfConnection";
	public static final String REMOVE_COLLECTION_FROM_CACHE = "removeCollectionFromCache";
	public static final String REPREPARE_STATEMENT = "reprepareStatement";

	private final Logger logger;
	private final Set<Integer> closePoolsCodes;
	private final Set<Integer> disposeOfConnectionCodes;
	private final Set<Integer> removeCollectionFromCacheCodes;
	private final Set<Integer> reprepareStatementCodes;

	public JdbcDBExceptionProcessor(SessionOptions options, Logger logger) {
		this.logger = logger;
		BSONObject codes = null;
		// A blank, unparsable or non-object value leaves codes null, which yields four empty sets,
		// so no action ever fires. A parse failure is only logged and does not stop construction.
		String value = options.getDatabaseOnExceptionErrorCodes();
		if (value != null && value.trim().length() > 0) {
			try {
				Object parsed = JSON.parse(value);
				if (parsed instanceof BSONObject) {
					codes = (BSONObject) parsed;
				}
			}
			catch (RuntimeException e) {
				logger.warn("Unable to parse database.onException.errorCodes " + value, e);
			}
		}
		closePoolsCodes = getCodes(codes, CLOSE_POOLS);
		disposeOfConnectionCodes = getCodes(codes, DISPOSE_OF_CONNECTION);
		removeCollectionFromCacheCodes = getCodes(codes, REMOVE_COLLECTION_FROM_CACHE);
		reprepareStatementCodes = getCodes(codes, REPREPARE_STATEMENT);
	}

	/**
	 * Reads the array stored under one action name. Non-numeric entries are ignored, and numbers
	 * are truncated to int, so {"closePools": [100, "x", 2.9]} gives {100, 2}.
	 */
	private static Set<Integer> getCodes(BSONObject codes, String action) {
		Set<Integer> result = new HashSet<Integer>();
		Object list = (codes == null) ? null : codes.get(action);
		// A missing key, or a value that is not a list, gives an empty set.
		if (list instanceof Iterable) {
			for (Object code : (Iterable<?>) list) {
				if (code instanceof Number) {
					result.add(((Number) code).intValue());
				}
			}
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * The error codes of every SQLException in the exception's chain of causes and next
	 * exceptions.
	 */
	static List<Integer> getErrorCodes(Throwable exception) {
		// Walks breadth-first over next exceptions of each SQLException and causes of every
		// throwable. The visited list stops cycles, such as an exception that is its own cause,
		// and a code appears once for each exception that carries it.
		List<Integer> codes = new ArrayList<Integer>();
		List<Throwable> visited = new ArrayList<Throwable>();
		List<Throwable> pending = new ArrayList<Throwable>();
		pending.add(exception);
		while (!pending.isEmpty()) {
			Throwable t = pending.remove(0);
			if (t == null || visited.contains(t)) {
				continue;
			}
			visited.add(t);
			if (t instanceof SQLException) {
				codes.add(((SQLException) t).getErrorCode());
				pending.add(((SQLException) t).getNextException());
			}
			pending.add(t.getCause());
		}
		return codes;
	}

	private static boolean matches(Exception exception, Set<Integer> codes) {
		// An empty set returns at once, so no chain walk is done for an action that has no codes.
		if (codes.isEmpty()) {
			return false;
		}
		for (Integer code : getErrorCodes(exception)) {
			if (codes.contains(code)) {
				return true;
			}
		}
		return false;
	}

	public boolean shouldClosePools(Exception exception) {
		return matches(exception, closePoolsCodes);
	}

	public boolean shouldDisposeOfConnection(Exception exception) {
		return matches(exception, disposeOfConnectionCodes);
	}

	public boolean shouldRemoveCollectionFromCache(Exception exception) {
		return matches(exception, removeCollectionFromCacheCodes);
	}

	public boolean shouldReprepare(Exception exception) {
		return matches(exception, reprepareStatementCodes);
	}

	/**
	 * Performs the actions configured for the exception's error codes. The namespace may be null,
	 * in which case no collection is removed from the cache.
	 */
	public void processDatabaseException(Exception exception, JdbcDB db, Session session, Connection connection,
	        String namespace) {
		if (exception == null) {
			return;
		}
		if (shouldClosePools(exception)) {
			logger.warn("Refreshing the connections of {} after error {}", db.getName(), exception.getMessage());
			db.refreshConnections();
		}
		// Disposal and reprepare need a connection and are skipped without one; a pool refresh
		// does not need one.
		if (connection != null && shouldDisposeOfConnection(exception)) {
			logger.debug("Disposing of the connection after error {}", exception.getMessage());
			WrappedConnection.markForDisposalWhenReturned(connection);
		}
		if (namespace != null && shouldRemoveCollectionFromCache(exception)) {
			logger.debug("Removing {} from the collection cache after error {}", namespace, exception.getMessage());
			// The cache key is the collection part extracted from the full namespace, not the
			// namespace itself.
			db.removeCollectionFromCache(NamespaceUtils.extractCollectionName(namespace));
		}
		if (connection != null && shouldReprepare(exception)) {
			WrappedConnection.clearPreparedStatementCache(connection);
		}
	}
}
