package com.ibm.arcs.database.universal;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import javax.sql.PooledConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Include common methods that will close JDBC objects without throwing or propagating any
 * exceptions. If one of the convenience methods cannot be used, then the appropriate {@link Logger} needs to be obtained from the concrete
 * JDBC class in question; before the JDBC object is closed.
 */
public final class JdbcObjectClosers {

	/**
	 * Close the given result set without throwing any exceptions. Any exceptions that are thrown are
	 * logged.
	 * 
	 * @param resultSet
	 *            the result set to close
	 */
	public static final void closeWithoutException(ResultSet resultSet) {
		// A null result set is a no-op, so callers can pass one that was never opened.
		if (resultSet == null) {
			return;
		}
		try {
			// Any Exception is caught, not only SQLException, so runtime exceptions thrown by a
			// driver's close are also logged and dropped.
			resultSet.close();
		} catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(resultSet.getClass());
			logger.debug("An exception was thrown while closing the result set", e);
		}
	}

	/**
	 * Close the given statement without throwing any exceptions. Any exceptions that are thrown are
	 * logged.
	 * 
	 * @param statement
	 *            the statement to close
	 */
	public static final void closeWithoutException(Statement statement) {
		if (statement == null) {
			return;
		}
		try {
			statement.close();
		} catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(statement.getClass());
			logger.debug("An exception was thrown while closing the statement", e);
		}
	}

	/**
	 * Close the given prepared statement without throwing any exceptions. Any exceptions that are
	 * thrown are logged.
	 * 
	 * @param statement
	 *            the statement to close
	 */
	public static final void closeWithoutException(PreparedStatement statement) {
		if (statement == null) {
			return;
		}
		try {
			// Java picks this overload at compile time for a variable typed as PreparedStatement;
			// a PreparedStatement held as a Statement goes to the Statement overload instead.
			statement.close();
		} catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(statement.getClass());
			logger.debug("An exception was thrown while closing the prepared statement", e);
		}
	}

	/**
	 * This method is used to close a statement if and only if the calling class and/or method name
	 * is contained in the sets provided. close of the given statement without throwing any
	 * exceptions. Any exceptions that are thrown are logged.
	 * <p>
	 * A null {@link Set} instance for classesAllowedToClose or methodsAllowedToClose means to allow
	 * all classes or method calls respectively into the close call.
	 * <p>
	 * If both classesAllowedToClose and methodsAllowedToClose are null, then any class is allowed to
	 * call, and any public method is allowed to call also.
	 * 
	 * @param stmt
	 *            the statement to close, non-null to actually close.
	 * @param classesAllowedToClose
	 *            to allow any classes, set to null; otherwise, specify a null or populated Set
	 * @param methodsAllowedToClose
	 *            to allow any methods, set to null; otherwise, specify a null or populated Set
	 * @param logger
	 *            to catch any exceptions from being logged, specify a null instance to do nothing
	 *            with any of the exceptions.
	 */
	public static final void closeWithoutException(Statement stmt,
			Set<String> classesAllowedToClose, Set<String> methodsAllowedToClose, Logger logger) {
		if (stmt == null) {
			return;
		}
		// Both names stay null when the stack has fewer than three frames or the lookup throws; a
		// set whose name is unknown is then not checked.
		String className = null;
		String methodName = null;
		try {
			// The caller of this method is the third element of the stack trace
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// Element 0 is Thread.getStackTrace and element 1 is this method.
			if (stackTraceElements.length >= 3) {
				className = stackTraceElements[2].getClassName();
				methodName = stackTraceElements[2].getMethodName();
			}
		} catch (Exception e) {
			logger.debug(
					"An exception occurred while retrieving the calling class and/or method name", //$NON-NLS-1$
					e);
		}

		// Starts as allowed, so a missing set or a missing name never blocks the close. Example:
		// classes set given, methods set null, class name unknown gives an allowed close.
		boolean closeAllowed = true;
		if (classesAllowedToClose == null) {
			if (methodsAllowedToClose == null) {
				closeAllowed = true;
			} else {
				if (methodName != null) {
					closeAllowed = methodsAllowedToClose.contains(methodName);
				}
			}
		} else {
			if (methodsAllowedToClose == null) {
				if (className != null) {
					closeAllowed = classesAllowedToClose.contains(className);
				}
			} else {
				// With both sets given, the caller's method and class must both be listed; either
				// name unknown leaves the close allowed.
				if (methodName != null && className != null) {
					closeAllowed = methodsAllowedToClose.contains(methodName)
							&& classesAllowedToClose.contains(className);
				}
			}
		}
		if (closeAllowed) {
			if (logger != null) {
				logger.debug("close statement called by {}#{} was allowed", className, methodName);
			}
			try {
				// Only SQLException is swallowed here; nothing is logged for it.
				stmt.close();
			} catch (SQLException throwIgnored) {
				// ignore the exception
			}
		} else {
			if (logger != null) {
				logger.debug("close statement called by {}#{} was not allowed", className,
						methodName);
			}
		}
	}

	/**
	 * Close the given connection without throwing any exceptions. Any exceptions that are thrown are
	 * logged.
	 * <p>
	 * This method does not attempt to commit any JDBC transactions.
	 * 
	 * @param connection
	 *            the connection to close
	 */
	public static final void closeWithoutException(Connection connection) {
		closeWithoutException(connection, false);
	}

	/**
	 * 
	 * Close the given connection without throwing any exceptions. Any exceptions that are thrown are
	 * logged.
	 * 
	 * @param connection
	 *            the connection to close
	 * @param attemptToCommit
	 *            true to attempt to commit any JDBC transaction before closing the connection; false
	 *            to skip committing any transactions before closing the connection
	 * 
	 */
	public static final void closeWithoutException(Connection connection, boolean attemptToCommit) {
		if (connection == null) {
			return;
		}
		if (attemptToCommit) {
			// The commit runs first because a closed connection can no longer commit; a failed
			// commit is logged and the close still happens.
			commitWithoutException(connection);
		}
		try {
			connection.close();
		} catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(connection.getClass());
			logger.debug("An exception was thrown while closing the connection", e);
		}
	}

	/**
	 * Commit (if necessary) while throwing no exceptions. If an {@link SQLException} is thrown
	 * attempting to commit, the exception is logged.
	 * 
	 * @param connection
	 *            JDBC connection to commit
	 */
	public static final void commitWithoutException(Connection connection) {
		try {
			if (connection != null) {
				DatabaseMetaData dbmd = connection.getMetaData();
				// The commit is skipped when the driver reports no transaction support.
				if (dbmd.supportsTransactions()) {
					connection.commit();
				}
			}
		} catch (Exception e) {
			// The connection is not null here, because a null connection skips the whole try
			// block.
			Logger logger = LoggerFactory.getLogger(connection.getClass());
			logger.debug("An exception was thrown while committing the transaction", e);
		}
	}

	/**
	 * Rollback (if necessary) while throwing no exceptions. If an {@link SQLException} is thrown
	 * attempting to rollback, the exception is logged.
	 * 
	 * @param connection
	 *            JDBC connection to rollback
	 */
	public static final void rollbackWithoutException(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			DatabaseMetaData dbmd = connection.getMetaData();
			// The rollback is skipped when the driver reports no transaction support; the metadata
			// is fetched on every call.
			if (dbmd.supportsTransactions()) {
				connection.rollback();
			}
		} catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(connection.getClass());
			logger.debug("An exception was thrown while rolling back the transaction", e);
		}
	}

	/**
	 * Close the given pooled connection without throwing any exceptions. Any exceptions that are
	 * thrown are logged.
	 * 
	 * @param pooledConnection
	 *            the connection to close
	 */
	public static final void closeWithoutException(PooledConnection pooledConnection) {
		if (pooledConnection == null) {
			return;
		}
		try {
			// Only SQLException is caught; a runtime exception from close reaches the caller.
			pooledConnection.close();
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(pooledConnection.getClass());
			logger.debug("An exception was thrown while closing the pooled connection", e);
		}
	}

	/**
	 * Close the cursor of the given prepared statement by moving through any remaining results.
	 * Any exceptions that are thrown are ignored.
	 * 
	 * @param pstmt
	 *            the statement whose cursor is to be closed
	 */
	public static void closeCursor(PreparedStatement pstmt) {
		if (pstmt == null) {
			return;
		}
		try {
			// getMoreResults closes the current result set and returns false at an update count as
			// well as at the end, so the loop stops at the first result that is not a result set.
			while (pstmt.getMoreResults()) {
				// do nothing
			}
		} catch (Exception ignore) {

		}

	}

}
