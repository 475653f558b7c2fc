/*
 * Hooks Informix-specific setup into a connection pool's lifecycle callbacks. When a connection is
 * first created, afterNewConnectionCreation sets the default isolation level, issues session SET
 * ENVIRONMENT statements and any configured extra SQL, then calls configureDatabase. Each time a
 * connection is handed out, afterGetConnection resets the isolation level and, when schema
 * validation is on, runs configureDatabase again. configureDatabase compares the connection's
 * current database with the target one and, on a mismatch, switches to it, optionally creating it
 * first, reporting failures to the current Session and marking the connection for disposal. The
 * cached transaction-support flag is shared by all threads using this instance and is guarded by
 * its lock.
 */
package com.ibm.nosql.informix.util;

import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPool;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolLifeCycle;
import com.ibm.arcs.database.universal.connection.pool.NoOpConnectionPoolLifeCycle;
import com.ibm.arcs.database.universal.connection.pool.WrappedConnection;
import com.ibm.nosql.client.DbspaceStrategy;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.util.NamespaceUtils;
import com.informix.jdbc.IfxSqliConnect;
import com.informix.json.JSON;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the Informix specific callback points
 * for connection pool lifecycle events
 *
 */
public class InformixConnectionPoolLifeCycle extends NoOpConnectionPoolLifeCycle implements ConnectionPoolLifeCycle {
    
    private static final Logger logger = LoggerFactory.getLogger(InformixConnectionPoolLifeCycle.class);
    
    /**
     * Full name as passed in; createDatabase receives it along with the extracted databaseName.
     */
    protected final String dbName;
    /**
     * Informix database name derived from dbName; configureDatabase compares it with the
     * connection's current database and uses it in the DATABASE statement.
     */
    protected final String databaseName;
    protected final SessionOptions options;
    /**
     * Lazily cached result of InformixDatabaseUtils.supportsTransactions, where null means not yet
     * checked. configureDatabase resets it to null after a create attempt, and it takes part in
     * equals, hashCode and toString, so their results change as it is filled or cleared.
     */
    protected Boolean supportsTransactions = null;
    
    /**
     * Both arguments are required; a null throws NullPointerException before any field is set.
     */
    public InformixConnectionPoolLifeCycle(final String dbName, final SessionOptions options) {
        if (dbName == null) { throw new NullPointerException("db name must not be null"); }
        if (options == null) { throw new NullPointerException("options must not be null"); }
        this.dbName = dbName;
        this.databaseName = NamespaceUtils.extractInformixDatabaseName(dbName);
        this.options = options;
    }
    
    /**
     * Runs on each checkout. The isolation level is set only when it differs from the configured
     * default, using the cached transaction flag, and a SQLException there is swallowed so the
     * checkout goes on. The database check runs only when schema validation is enabled, unlike
     * afterNewConnectionCreation, which calls it unconditionally.
     */
    @Override
    public void afterGetConnection(final ConnectionPool pool, final Logger logger, final Connection connection) {
        if (connection == null) { return; }
        try {
            // ensure we have default transaction isolation
            if (supportsTransactions(connection)) {
                if (connection.getTransactionIsolation() != options.getJdbcTransactionIsolationDefault()) {
                    connection.setTransactionIsolation(options.getJdbcTransactionIsolationDefault());
                }
            }
        }
        catch (SQLException ignore) {
            // ignored
        }
        if (options.isSchemaValidationEnabled()) {
            configureDatabase(connection, logger);
        }
    }
    
    /**
     * Does nothing when the connection already points at databaseName. Otherwise it runs DATABASE
     * under the instance lock, so two threads cannot both try to create the same database at once.
     * If that statement fails, error -387 marks the connection for disposal at once and stores the
     * error on the current Session; any other error leads to an optional create-and-switch, an
     * optional compression task and a reset of the cached transaction flag. SQL failures do not
     * propagate; callers learn of them through the Session's pending exception.
     */
    protected void configureDatabase(final Connection connection, final Logger logger) {
        // ensure we are working against the correct database
        final String currentDatabaseName = getCurrentDatabase(connection);
        // getCurrentDatabase returns null for an unknown connection type or on error, and null
        // also counts as a mismatch, so the DATABASE statement is issued.
        if (!databaseName.equals(currentDatabaseName)) {
            // handle the case where two threads both try to create the database
            synchronized (this) {
                java.sql.Statement stmt = null;
                final String setDatabase = "DATABASE " + databaseName;
                try {
                    SqlLogUtils.logSql(setDatabase, logger);
                    stmt = connection.createStatement();
                    stmt.execute(setDatabase);
                }
                catch (SQLException sqlException) {
                    SqlLogUtils.traceSqlException(sqlException, logger);
                    Session session = Session.getSession();
                    boolean hasPendingException = false;
                    // Code -387 is handled on its own: no create is attempted, and the connection
                    // is discarded when returned to the pool.
                    if (sqlException.getErrorCode() == -387) {
                        logger.error(MessageFormat.format("Cannot connect to database {0}: ", databaseName), sqlException);
                        hasPendingException = true;
                        WrappedConnection.markForDisposalWhenReturned(connection);
                        if (session != null) {
                            session.setPendingException(sqlException);
                        } else {
                            logger.debug("unable to find session to set pending exception");
                        }
                    } else {
                        // Code -329 is not logged here; any other code is logged before the create
                        // attempt.
                        if (sqlException.getErrorCode() != -329) {
                            logger.error("SQL error code: " + sqlException.getErrorCode());
                        }
                        // A failed create still falls through to the DATABASE retry below, so two
                        // failures can each be passed to setPendingException in turn.
                        if (options.isDatabaseCreationEnabled() == true) {
                            try {
                                InformixDatabaseUtils.createDatabase(connection, this.dbName,
                                databaseName, null, options, logger);
                            } catch (NosqlException ne) {
                                hasPendingException = true;
                                if (session != null) {
                                    session.setPendingException(ne);
                                } else {
                                    logger.debug("unable to find session to set pending exception");
                                }
                                logger.error("Unable to create database", ne);
                            }
                            try {
                                // change to the database that was created
                                if (stmt == null) {
                                    stmt = connection.createStatement();
                                }
                                SqlLogUtils.logSql(setDatabase, logger);
                                stmt.execute(setDatabase);
                            } catch (Exception e) {
                                hasPendingException = true;
                                if (session != null) {
                                    session.setPendingException(e);
                                } else {
                                    logger.debug("unable to find session to set pending exception");
                                }
                                logger.error("Unable to change to database {} after creating", databaseName, e);
                            }
                        } else {
                            logger.error("Unable to create database.  database.create.enable=false.");
                        }
                        // The compression task runs whether or not the create or switch worked;
                        // its failure is only logged and does not mark the connection for
                        // disposal.
                        if (this.options.isCompressionEnabled() == true) {
                            try {
                                stmt.execute("execute function sysadmin:task(\"enable compression\")");
                            } catch (SQLException sqle) {
                                logger.error("Unable to enable compression", sqle);
                            }
                        }
                        // Clearing the flag makes the next supportsTransactions call query again
                        // against the database now in use.
                        supportsTransactions = null;
                        if (hasPendingException) {
                            WrappedConnection.markForDisposalWhenReturned(connection); 
                        }
                    }
                    // Leaves the method from the catch block; the finally block below still closes
                    // stmt.
                    return;
                }
                finally {
                    JdbcObjectClosers.closeWithoutException(stmt);
                }
            }// end synchronized
        }
    }
    
    /**
     * Reads the database name from the Informix driver connection, unwrapping one layer of
     * WrappedConnection. Returns null for any other connection type, for a wrapper around a
     * non-Informix connection, or when the driver throws SQLException.
     */
    public static final String getCurrentDatabase(Connection conn) {
        String database = null;

        try {
            if (conn instanceof IfxSqliConnect) {
                // if a native IfxConnection, just call its getConnectionDbName() method
                database = ((IfxSqliConnect) conn).getConnectionDbName();
            } else if (conn instanceof WrappedConnection) {
                // if a WrappedConnection, get the underlying connection and call its getConnectionDbName() method
                Connection con2 = ((WrappedConnection) conn).getWrappedConnection();
                if (con2 instanceof IfxSqliConnect) {
                    database = ((IfxSqliConnect) con2).getConnectionDbName();
                }
            }
        } catch (SQLException se) {
            // ignored exception
        }
        return database;
    }
    
    /**
     * Runs once per newly created connection. Isolation is set from a fresh
     * InformixDatabaseUtils.supportsTransactions check, not the cached flag. The statements then
     * run in order (sharding, AUTOLOCATE, configured extra SQL); a SQLException in any of them
     * skips the rest and is only logged, and configureDatabase is still called afterwards
     * regardless of the schema-validation setting.
     */
    @Override
    public void afterNewConnectionCreation(final ConnectionPool pool, final Logger logger, final Connection connection) {
        // Set transaction level if supported
        java.sql.Statement stmt = null;
        try {
            if (InformixDatabaseUtils.supportsTransactions(connection)) {
                connection.setTransactionIsolation(options.getJdbcTransactionIsolationDefault());
            }
        }
        catch (SQLException ignore) {
            // ignored
        }
        try {
            stmt = connection.createStatement();
            if (options.isShardingEnabled()) {
                final String useSharding = "SET ENVIRONMENT USE_SHARDING 'ON'";
                SqlLogUtils.logSql(useSharding, logger);
                stmt.execute(useSharding);
            }
            if (options.getDbspaceStrategy() != DbspaceStrategy.FIXED) {
                // Fragment counts of one or less all become 1: a count of 4 gives AUTOLOCATE '4',
                // while 0 gives '1'.
                int value = (options.getFragmentCount() > 1) ? options.getFragmentCount() : 1;
                final String autoTableLocate = "SET ENVIRONMENT AUTOLOCATE '" + value + "'";
                SqlLogUtils.logSql(autoTableLocate, logger);
                stmt.execute(autoTableLocate);
            }
            // The option holds JSON: a single string runs as one statement, an array runs each
            // string element in order and logs any non-string element, and any other value is only
            // logged. For example ["stmtA", 5] runs stmtA and logs 5.
            String jsonInput = options.getJdbcAfterNewConnectionCreation();
            if (jsonInput != null && !jsonInput.trim().isEmpty()) {
                Object parsed = JSON.parse(jsonInput);
                if (parsed instanceof String) {
                    stmt.execute((String)parsed);
                } else if (parsed instanceof List) {
                    List all = (List)parsed;
                    for ( Object oneItem : all) {
                        if ( oneItem instanceof String) {
                            stmt.execute((String)oneItem);
                        } else {
                            logger.error("Unsupported jdbc after new connection input: {}", oneItem);
                        }
                    }
                } else {
                    logger.error("Unsupported jdbc after new connection input: {}", jsonInput);
                }
            }
        }
        catch (SQLException se) {
            logger.error("Unable to perform all after new connection creation operations", se);
        } finally {
            JdbcObjectClosers.closeWithoutException(stmt);
        }
        // Configure the database (create, turn on compression) after the connection isolation is set
        configureDatabase(connection, logger);
    }
    
    /**
     * Synchronized so concurrent checkouts compute the flag once; the first connection checked
     * decides the value until configureDatabase clears it.
     */
    private synchronized boolean supportsTransactions(final Connection connection) {
        if (supportsTransactions == null) {
            // we only need to determine this once
            supportsTransactions = InformixDatabaseUtils.supportsTransactions(connection);
        }
        return supportsTransactions;
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("InformixConnectionPoolLifeCycle [dbName=");
        builder.append(dbName);
        builder.append(", options=");
        builder.append(options);
        builder.append(", supportsTransactions=");
        builder.append(supportsTransactions);
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Includes the mutable supportsTransactions, so the hash of one instance changes when the flag
     * is first computed or later cleared.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dbName == null) ? 0 : dbName.hashCode());
        result = prime * result + ((options == null) ? 0 : options.hashCode());
        result = prime * result + ((supportsTransactions == null) ? 0 : supportsTransactions.hashCode());
        return result;
    }
    
    /**
     * Two instances with the same dbName and options compare unequal while one has cached the
     * transaction flag and the other has not.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        final InformixConnectionPoolLifeCycle other = (InformixConnectionPoolLifeCycle) obj;
        if (dbName == null) {
            if (other.dbName != null) { return false; }
        }
        else if (!dbName.equals(other.dbName)) { return false; }
        if (options == null) {
            if (other.options != null) { return false; }
        }
        else if (!options.equals(other.options)) { return false; }
        if (supportsTransactions == null) {
            if (other.supportsTransactions != null) { return false; }
        }
        else if (!supportsTransactions.equals(other.supportsTransactions)) { return false; }
        return true;
    }
    
}
