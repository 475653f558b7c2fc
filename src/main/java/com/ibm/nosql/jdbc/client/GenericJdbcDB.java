/*
 * Provides a database handle backed by a JDBC connection pool that the constructor creates for
 * this instance. Metadata lookups and one-off queries borrow a pooled connection and release it in
 * a finally block. Transactions work by pinning one pooled connection per session in
 * `sessionConnections`: `enableTransactions` pins it with auto-commit off, `getConnection` and
 * `sqlQuery` then reuse it, and `returnConnection` leaves it open. `commitTransaction` and
 * `rollbackTransaction` act on it, and `disableTransactions` commits, unpins and closes it.
 * Collections are handed out through a per-instance cache, and the size methods always report
 * zero.
 */
package com.ibm.nosql.jdbc.client;

import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPool;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolStatistics;
import com.ibm.nosql.client.AbstractSharedDB;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.jdbc.request.JdbcDBManager;
import com.ibm.nosql.request.RequestHandler;
import com.ibm.nosql.util.NamespaceUtils;
import com.ibm.nosql.util.ThreadStatistics;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generic implementation of DB.
 */
public class GenericJdbcDB extends AbstractSharedDB implements JdbcDB {
    
    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(GenericJdbcDB.class);
    
    /**
     * Catalog name passed to JDBC metadata lookups and shown in error messages; it can differ from
     * the DB name given to the superclass.
     */
    private final String databaseName;

    		/**
    		 * Locale handed to the connection pool when it is created.
    		 */
    		private final String locale;
    		private final ConnectionPool connectionPool;
    
    /**
     * Connection pinned to each session while transactions are enabled. The transaction methods
     * are synchronized, and getConnection reads the map under the same lock.
     */
    protected final Map<Session, Connection> sessionConnections = new HashMap<Session, Connection>();

    /**
     * Cached result of the transaction support check:
     * -1 if not determined yet, 1 if supported, 0 if not supported.
     */
    protected AtomicInteger supportsTransactions = new AtomicInteger(-1);

    /** The set of table names inside this database instance. */
    protected final HashSet<String> tables = new HashSet<String>();

    /**
     * Shared by both processDatabaseException overloads and exposed through
     * getDBExceptionProcessor.
     */
    private final JdbcDBExceptionProcessor exceptionProcessor;

    /**
     * Initializes a new instance of the GenericJdbcDB class.
     * @param dbName The name of the DB. 
     * @param databaseName The name of the database. 
     * @param dbManager The database manager.
     * @param session The session associated with this GenericJdbcDB. 
     * @param requestHandler The request handler.
     */
    public GenericJdbcDB(String dbName, String databaseName, JdbcDBManager dbManager, Session session, RequestHandler requestHandler) {
        super(dbName, dbManager, requestHandler, session);
        this.databaseName = databaseName;
        this.locale = "en_us.utf8";
        // The pool is built from the session's options and both names, so each GenericJdbcDB owns
        // its own pool.
        this.connectionPool = dbManager.newConnectionPool(session.getSessionOptions(), dbName, databaseName, locale);
        this.exceptionProcessor = new JdbcDBExceptionProcessor(this.sessionOptions, logger);
        setSession(session);
    }
    
    /**
     * Drops a collection. Not supported; always returns false.
     * @param collection -
     *      the DBCollection to drop
     */
    @Override
    public boolean dropCollection(DBCollection collection) {
        return false;
    }
    
    /**
     * Checks whether the namespace exists
     * @param namespace the namespace
     * @return true if the namespace exists
     */
    @Override
    public boolean doesNamespaceExist(String namespace) {
        Connection connection = null;
        ResultSet rs = null;
        try {
            connection = connectionPool.getConnection();
            DatabaseMetaData dbmd = connection.getMetaData();
            // Only the table part of the namespace is used. JDBC treats it as a pattern, so
            // underscore and percent characters match other names too.
            String tableName = NamespaceUtils.extractTableName(namespace);
            rs = dbmd.getTables(databaseName, null, tableName, null);
            // Any matching row counts as existing; the rows themselves are not inspected.
            return rs.next();
        } catch (SQLException e) {
            throw new NosqlException(MessageFormat.format("Unable to determine if namespace {0} exists", namespace), e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(connection);
        }
    }
    
    /**
     * Returns a namespace.
     * @param namespace -
     *      The name of the namespace to return.
     * @return
     *      A DBNamespace object for the given namespace.
     */
    @Override
    public DBNamespace getNamespace(String namespace) {
        return new GenericJdbcDBCollection(this, NamespaceUtils.uncheckedFilterDatabase(namespace));
    }
    
    /**
     * Returns the names of all the collections in this database.
     * @return -
     *      A Set of names of collections in this database.
     */
    @Override
    public Set<String> getCollectionNames() {
        Connection connection = null;
        ResultSet rs = null;
        Set<String> names = new HashSet<String>();
        try {
            connection = connectionPool.getConnection();
            DatabaseMetaData dbmd = connection.getMetaData();
            // Null schema, table pattern and types ask JDBC for every table of every type in the
            // catalog.
            rs = dbmd.getTables(databaseName, null, null, null);
            while (rs.next()) {
                // Column 3 of the JDBC getTables result is the table name.
                names.add(rs.getString(3));
            }
            return names;
        } catch (SQLException e) {
            throw new NosqlException("Unable to retrieve listing of collection names", e);
        } finally {
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(connection);
        }
    }

    /**
     * Returns the names of all the collections in this database; the options are ignored.
     * @param options options to select collection names
     * @return -
     *      A Set of names of collections in this database.
     */
    @Override
    public Set<String> getCollectionNames(DBObject options){
        return getCollectionNames();
    }
    
    @Override
    public ByteValue computeSize(){
    	return ByteValue.ZERO;
    }
    
    @Override
    public ByteValue computeSizePerDatabaseSpaces(){
    	return ByteValue.ZERO;
    }
    
    @Override
    public ByteValue estimateSize(){
        return ByteValue.ZERO;
    }

	@Override
	public ByteValue estimateSize(long divisor, boolean updateStatistics) {
		return ByteValue.ZERO;
	}

	@Override
	public void removeCollectionFromCache(String collectionName) {
	}

    @Override
    public String getLocale() {
        return "en_us.utf8";
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public Connection getConnection() {
        Session session = null;
        // Failures to determine the current session are ignored and treated as no session, which
        // leads to a fresh pooled connection.
        try { session = getSession(); } catch (Exception ex) {}
        return getConnection(session);
    }

    @Override
    public Connection getConnection(Session session){
        // With a session, first checks that it is open and whether a transaction connection is
        // pinned to it. A pinned connection is returned directly, so the caller's work joins that
        // transaction.
        if (session != null) {
            synchronized (this) {
                if (session != null) {
                    if (session.isClosed()) {
                        String message = MessageFormat.format("Unable to get connection to DB {0} (database={1}) | the session is closed", name, getDatabaseName());
                        throw new NosqlException(message);
                    }
                    Connection c = sessionConnections.get(session);
                    if (c != null) return c;
                }
            }
        }
        try {
            // Reopens a closed pool on demand, so callers never need to open it first.
            if (connectionPool.isClosed()) {
                connectionPool.open();
            }
            return connectionPool.getConnection();
        } catch (SQLException e) {
            // Records the failure on the session before rethrowing, so the session can report it
            // later.
            if (session != null) session.setPendingException(e);
            String message = MessageFormat.format("Unable to get connection to DB {0} (database={1})", name, getDatabaseName());
            throw new NosqlException(message, e);
        }
    }
 
    /**
     * Get an idle connection
     * @return
     *      A Connection from connection pool
     */

    @Override
    public Connection getIdleConnection() {
        return connectionPool.getIdleConnection();
    }
    
    /**
     * Refresh the connection pool if it is open
     */
    
    @Override
    public void refreshConnections() {
        // A closed pool is left untouched; getConnection or enableTransactions reopen it when
        // needed.
        if (!connectionPool.isClosed()) {
            connectionPool.refresh();
        }
    }

    @Override
    public void returnConnection(Connection connection) {
        // The connection will be closed when the session finished.
        if (!sessionConnections.containsValue(connection)) JdbcObjectClosers.closeWithoutException(connection);
    }

    @Override
    public ConnectionPoolStatistics getConnectionPoolStatistics() {
        return connectionPool.getConnectionPoolStatistics();
    }

    /**
     * Determine if there are connections in use
     * @return
     *      True if there are connections currently in use.
     */

    @Override
    public boolean hasOpenConnections() {
        if (connectionPool != null) {
            // Returns true while the pool reports any current connection, pinned ones included.
            return connectionPool.getConnectionPoolStatistics().getCurrentConnectionCount() > 0;
        }
        return false;
    }
    
    @Override
    public GenericJdbcDB getSisterDB(String name) {
        return (GenericJdbcDB) super.getSisterDB(name);
    }

    @Override
    public List<DBObject> sqlQuery(String sql) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        List<DBObject> dbObjects = new ArrayList<DBObject>();
        try {
            // Uses the current session's pinned connection when there is one, so the query runs
            // inside that transaction.
            conn = getConnection();
            stmt = conn.createStatement();
            resultSet = stmt.executeQuery(sql);
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int columnCount = rsmd.getColumnCount();
            while (resultSet.next()) {
                BasicDBObject object = new BasicDBObject();
                // JDBC columns are 1-based. Each row becomes one document keyed by column label,
                // with values added in column order.
                for (int i = 1; i <= columnCount; i++) {
                    object.append(rsmd.getColumnLabel(i), resultSet.getObject(i));
                }
                dbObjects.add(object);
            }
        } catch (SQLException e) {
            // The exception processor sees the failure before it is wrapped in NosqlException.
            processDatabaseException(e, conn);
            throw new NosqlException(e);
        } finally {
        	JdbcObjectClosers.closeWithoutException(resultSet);
            JdbcObjectClosers.closeWithoutException(stmt);
            // Releasing through returnConnection rather than closing directly keeps a pinned
            // transaction connection open.
            this.returnConnection(conn);
        }
        return dbObjects;
    }


    @Override
    public synchronized boolean isInTransaction() {
        try {
            Session session = this.getSession();
            // Returns true exactly when a connection is pinned to the current session. Any
            // failure, including session lookup, reads as false.
            if (session == null) return false;
            Connection connection = sessionConnections.get(session);
            return connection != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public synchronized void enableTransactions() {
        Session session = this.getSession();
        if (session == null) throw new NosqlException("Unable to enable transactions (could not determine the current session)");
        Connection connection = sessionConnections.get(session);
        // Does nothing when a connection is already pinned, so repeated calls keep the same
        // transaction and do not reset auto-commit.
        if (connection == null) {
            try {
                if (connectionPool.isClosed()) connectionPool.open();
                connection = connectionPool.getConnection();
                // The connection is pinned before auto-commit is switched off.
                sessionConnections.put(session, connection);
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new NosqlException("Unable to enable transactions (could not get connection)", e);
            }
        }
    }

    @Override
    public synchronized void commitTransaction() {
        Session session = this.getSession();
        if (session == null) throw new NosqlException("Unable to commit transaction (could not determine the current session)");
        Connection connection = sessionConnections.get(session);
        if (connection != null) {
            try {
                // The connection stays pinned with auto-commit off after the commit, so later work
                // starts a new transaction on it.
                connection.commit();
            } catch (SQLException e) {
                throw new NosqlException("Unable to commit transaction", e);
            }
        } else throw new NosqlException("Unable to commit transaction (transactions are not enabled or no connection is associated with the current session)");
    }

    @Override
    public synchronized void disableTransactions() {
        Session session = this.getSession();
        if (session == null) throw new NosqlException("Unable to disable transactions (could not determine the current session)");
        Connection connection = sessionConnections.get(session);
        if (connection != null) {
            try {
                // Commits pending work before turning auto-commit back on.
                connection.commit();
                connection.setAutoCommit(true); 
            } catch (SQLException e) {
                throw new NosqlException("Unable to disable transactions", e);
            } finally {
                // Runs even when the commit fails, so the session always falls back to fresh
                // pooled connections. Without a pinned connection the method does nothing.
                sessionConnections.remove(session);
                JdbcObjectClosers.closeWithoutException(connection);
            }
        }
    }

    @Override
    public boolean supportsTransactions() {
        int value = supportsTransactions.get();
        // Only the first check queries metadata. Later calls read the cached 1 or 0.
        if (value == -1) {
            Connection connection = null;
            try {
                // The explicit null session bypasses any pinned connection, so closing this
                // connection afterwards cannot end a transaction.
                connection = this.getConnection((Session) null);
                boolean supported = connection.getMetaData().supportsTransactions();
                // If another thread stored a result first, that stored value is returned, so all
                // callers agree.
                if (supportsTransactions.compareAndSet(-1, (supported) ? 1 : 0)) {
                    return supported;
                } else {
                    // another thread already stored the result
                    return (supportsTransactions.get() == 1);
                }
            } catch (SQLException e) {
                processDatabaseException(e, connection);
                String message = MessageFormat.format("Unable to determine if DB {0} (database={1}) supports transactions", this.getName(), this.getDatabaseName());
                throw new NosqlException(message, e);
            } finally {
                if (connection != null) {
                	JdbcObjectClosers.closeWithoutException(connection);				}
            }
        } else {
            return (value == 1);
        }
    }	

    @Override
    public synchronized void rollbackTransaction() {
        Session session = this.getSession();
        if (session == null) throw new NosqlException("Unable to roll back transaction (could not determine the current session)");
        Connection connection = this.sessionConnections.get(session);
        if (connection != null) {
            try {
                // The connection stays pinned with auto-commit off after the rollback. With no
                // pinned connection the call throws instead.
                connection.rollback();
            } catch (SQLException e) {
                throw new NosqlException("Unable to roll back transaction", e);
            }
        } else {
            throw new NosqlException("Unable to roll back transaction (transactions are not enabled or no connection is associated with the current session)");
        }
    }

    /**
     * Gets the autoCommit setting
     * @return true if autoCommit is enabled for the current session
     */
    @Override
    public boolean getAutoCommit() {
        Session session = this.getSession();
        Connection connection = sessionConnections.get(session);
        // Without a pinned connection it reports true without touching the pool. A null session
        // finds nothing in the HashMap and also gives true.
        if (connection == null) return true;
        try {
            return connection.getAutoCommit();
        } catch (SQLException e) {
            throw new NosqlException("Unable to get auto commit");
        }
    }

    /**
     * Sets the autoCommit setting on the connection of the current session, if there is one
     * @param autoCommit the autoCommit value to set
     */
    @Override
    public void setAutoCommit(boolean autoCommit) {
        Session session = this.getSession();
        if (session == null) throw new NosqlException("Unable to set auto commit (could not determine the current session)");
        Connection connection = sessionConnections.get(session);
        // Does nothing when no connection is pinned. Setting true on a pinned connection leaves it
        // pinned, so it keeps being reused.
        if (connection != null) {
        	try {
                connection.setAutoCommit(autoCommit);
            } catch (SQLException e) {
				throw new NosqlException(
						"Unable to set auto commit (no session connection set)", e);
			}
		}
	}

    @Override
    public JdbcDBCollection getCollection(String name) {
    	 return doGetCollection(name);
    }
    
    @Override
    public GenericJdbcDBCollection getCollectionFromString(String s){
        return (GenericJdbcDBCollection) super.getCollectionFromString(s);
    }
    
    @Override
    public synchronized JdbcDBCollection createCollection(String collectionName, DBObject options) {
        // With options, sends a create command holding the collection name plus every option and
        // throws if the command reports an error. An option keyed "create" replaces the name.
        // Without options no command is sent, and only the cached collection object is returned.
        if (options != null) {
            DBObject createCmd = new BasicDBObject("create", collectionName);
            createCmd.putAll(options);
            CommandResult result = command(createCmd);
            result.throwOnError();
        }
        return getCollection(collectionName);
    }

    @Override
    protected void verifyUniqueness(Session session) {
        //FIXME: verify the uniqueness of this database
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected JdbcDBCollection doGetCollection(String collectionName){

        // The waiting counter and start time are taken before the lock, so they measure time spent
        // waiting for it.
        if (enableThreadStatistics) {
            threadsWaitingOnGetCollection.incrementAndGet();
            threadStatistics.get().waitStart = System.currentTimeMillis();
        }

        synchronized (this) {

            // Check if the last collection is the same
            if (collectionCacheEnable && lastCollection != null && lastCollection.getName().equals(collectionName)) {
                // Fast path for repeated requests for the same collection name, checked only when
                // caching is enabled.
                return (GenericJdbcDBCollection) lastCollection;
            }

            if (enableThreadStatistics) {
                threadsWaitingOnGetCollection.decrementAndGet();
                ThreadStatistics stats = threadStatistics.get();
                stats.waitCount += 1;
                stats.waitTotal += System.currentTimeMillis() - stats.waitStart;
                this.logThreadStatistics();
            }

            // Check the collectionCache
            GenericJdbcDBCollection c = (GenericJdbcDBCollection) collectionCache.get(collectionName);
            // A cache hit also becomes lastCollection for the next fast-path check.
            if (c != null) {
                lastCollection = c;
                return c;
            }

            // Create a new collection and cache it
            c = new GenericJdbcDBCollection(this, collectionName);
            // The command namespace is not recorded as a table.
            if (!collectionName.equals("$cmd")) {
                tables.add(c.getTableName());
            }
            // If put reports an earlier entry for the name, that earlier instance is returned and
            // remembered instead of the new one.
            GenericJdbcDBCollection temp = (GenericJdbcDBCollection) collectionCache.put(collectionName, c);
            if (temp != null) {
                lastCollection = temp;
                return temp;
            }

            lastCollection = c;
            return c;
        }
    }
    
    /*
     * Get an instance of exception processor to use by this database instance
     */
    @Override
    public JdbcDBExceptionProcessor getDBExceptionProcessor() {
        return exceptionProcessor;
    }

    @Override
    public void processDatabaseException(Exception exception, Connection connection) {
        // Passes no namespace; the overload below forwards one. Both use the current session.
        exceptionProcessor.processDatabaseException(exception, this, this.getSession(), connection, null);
    }

    @Override
    public void processDatabaseException(Exception exception, Connection connection, String namespace) {
        exceptionProcessor.processDatabaseException(exception, this, this.getSession(), connection, namespace);
    }
}
