package com.ibm.nosql.informix.client;

import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.arcs.database.universal.connection.pool.BasicConnectionPoolStatistics;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPool;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolStatistics;
import com.ibm.nosql.client.AbstractSharedDB;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionEvent;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.request.InformixSqliDBManager;
import com.ibm.nosql.informix.util.CollectionDescriptor;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.informix.util.InformixDatabaseUtils;
import com.ibm.nosql.informix.util.InformixServerInfo;
import com.ibm.nosql.informix.util.SystemCollection;
import com.ibm.nosql.jdbc.SqlLogUtils;
import com.ibm.nosql.jdbc.client.JdbcDB;
import com.ibm.nosql.jdbc.client.JdbcDBExceptionProcessor;
import com.ibm.nosql.jdbc.request.JdbcDBManager;
import com.ibm.nosql.request.RequestHandler;
import com.ibm.nosql.util.NamespaceUtils;
import com.ibm.nosql.util.ThreadStatistics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.BSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to an Informix database.
 */
public class InformixDB extends AbstractSharedDB implements JdbcDB {
    private static final Logger logger = LoggerFactory.getLogger( InformixDB.class );
    private final String databaseName;
    private String locale = null;
    /**
     * Created lazily by getConnectionPool. getIdleConnection, refreshConnections, the statistics
     * methods and close read it without creating it, so they must handle null.
     */
    private final AtomicReference<ConnectionPool> connectionPool = new AtomicReference<>();
    
    /**
     * Holds the connection each session has dedicated to a transaction. While a session has an
     * entry here, getConnection returns that same connection and returnConnection leaves it open.
     * Entries are added only by enableTransactions and removed by disableTransactions, close and
     * closeNow.
     */
    protected final ConcurrentMap<Session, Connection> sessionConnections = new ConcurrentHashMap<>();
    /**
     * Filled once by supportsTransactions: -1 means not yet asked, 1 means supported and 0 means
     * not supported.
     */
    protected AtomicInteger supportsTransactions = new AtomicInteger( -1 );

    // Keep track of known tables.
    //  - collectionTables is a list of known tables that can be opened as regular collections
    //  - relationalTables is a list of known tables that contain other types of data and should not be opened as regular collections
    protected final HashSet<String> collectionTables = new HashSet<>();
    protected final HashSet<String> relationalTables = new HashSet<>();

    protected InformixServerInfo informixServerInfo;
    private final JdbcDBExceptionProcessor exceptionProcessor;
	
    /**
     * Initializes a new instance of the {@link InformixDB} class.
     * @param session The current session.
     * @param dbName Name of DB for this connection, e.g. "mydocs.coll".
     * @param dbManager The database manager.
     * @param requestHandler The request handler for this DB.
     */
    public InformixDB( Session session, String dbName, InformixSqliDBManager dbManager, RequestHandler requestHandler ) {
        super( dbName, dbManager, requestHandler, session );
        databaseName = NamespaceUtils.extractInformixDatabaseName(dbName);
        this.exceptionProcessor = new JdbcDBExceptionProcessor(sessionOptions, logger);
    }
    
    /**
     * Verifies the uniqueness of the database being added by checking the name of an existing
     * namespace and making sure it belongs to this DB.
     * 
     * @param session The current session.
     * @throws NosqlException if a duplicate database exists.
     */
    @Override
    protected void verifyUniqueness( Session session ) {
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            connection = getConnection( session );
            stmt = connection.createStatement();

            // For each database: If the db was created from a non-virtual table, then the database namespace for that db is the
            // name of the table with schema (foo.bar).  If the database was not created from a table, but rather with 
            // implicitly from a collection operation, then its namespace is <databaseName> + "." + <collectionName>
            //
            // With respect to indexes: An index is the database namespace of the collection for which the index is created.
            String sql =
                "SELECT FIRST 1 " +
                    "bson_value_lvarchar(data, 'name') " +
                "FROM ( " +
                    "SELECT (" +
                        "'{name:\"'||trim(NVL(site,DBINFO('dbname') || '.' || tabname))||'\", table:\"'||tabname||'\"}')::json::bson AS data " +
                            "FROM systables " +
                            "WHERE tabid > 99 AND bitand(flags,'0x00000C00') > 0 " +
                       " UNION " +
                            "SELECT bson_value_document(jparam::json::bson,'ns')::bson as data " +
                    "FROM sysindices where bitand(indexattr,4) = 4 " +
                ")";
            
            SqlLogUtils.logSql( sql, getLogger() );
            rs = stmt.executeQuery( sql );

            // Only the single row from FIRST 1 is examined. If its namespace belongs to a DB with
            // a different name, that DB already claims this Informix database and opening it under
            // this name fails. No row means nothing has claimed it yet.
            if ( rs.next() ) {
                String namespace = rs.getString( 1 );
                String dbName = NamespaceUtils.extractDBName( namespace );
                if ( !name.equals( dbName ) ) {
                    String message = InformixDatabaseUtils.buildDuplicateDatabaseMessage( name, dbName, getDatabaseName() );
                    throw new NosqlException( message );
                }
            }
        }catch ( SQLException e ) {
            // Any SQL error ends the check without an exception, and the DB opens as if no
            // conflicting namespace were found.
            return;
        } finally {
            JdbcObjectClosers.closeWithoutException( rs );
            JdbcObjectClosers.closeWithoutException( stmt );
            JdbcObjectClosers.closeWithoutException( connection );            
        }
    }

    private ConnectionPool getConnectionPool() {
        ConnectionPool cp = connectionPool.get();
        // Double-checked creation. The AtomicReference makes a pool set by one thread visible to
        // others, and the lock on this ensures only one pool is built when several threads miss at
        // once. getLocale is synchronized on the same monitor, so calling it inside this block
        // needs no second lock.
        if (cp == null) {
            synchronized (this) {
                cp = connectionPool.get();
                if (cp == null) {
                    cp = ((JdbcDBManager)dbManager).newConnectionPool(getSessionOptions(), name, databaseName, getLocale());
                    connectionPool.set(cp);
                }
            }
        }
        return cp;
    }

    /**
     * Gets a logger for the appropriate class.
     * @return A logger for the appropriate class.
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }
    
    /**
     * Returns a connection to the Informix database.
     * 
     * @return A connection to the Informix database.
     */
    @Override
    public Connection getConnection() {
        // If the current session cannot be determined, a null session is used. A null session
        // always gets a plain pooled connection, never a transaction connection.
        Session session = null;
        try {
            session = getSession();
        } catch ( Exception e ) {}
        return getConnection( session );
    }

    /**
     * Returns a connection to the Informix database.
     * 
     * @param session The current session
     * @return A connection to the Informix database.
     */
    @Override
    public Connection getConnection( Session session ) {
        if ( session != null ) {
            // If this session is already closed, we can't return connections for it
            if ( session.isClosed() ) {
                String message = MessageFormat.format( "Unable to get connection to DB {0} (database={1}) | the session is closed", name, getDatabaseName() );
                throw new NosqlException( message );
            }
            
            // If someone already set a transaction or is working on an explicit session, get the
            // associated connection
            Connection connection;
            synchronized(sessionConnections) {
                connection = sessionConnections.get( session );
            }

            // A transaction connection is returned as is. Callers hand it back through
            // returnConnection, which leaves it open.
            if ( connection != null ) {
                return connection;
            } else if ( isSessionTransactionPropertySet( session ) ) {
                // The session still carries the transaction marker but its connection is gone. The
                // marker is cleared before failing so later calls do not fail the same way.
                unsetSessionTransactionProperty( session );
                throw new NosqlException( MessageFormat.format( "Your transaction was unexpectedly closed. A connection to DB {0} is no longer associated with the session {1}", name, session.getId() ) );
            }
        }
        
        try {
            ConnectionPool cp = getConnectionPool();
            cp.open();
            return cp.getConnection();
        } catch ( SQLException e ) {
            if ( session != null ) {
                // The SQL error is recorded on the session as its pending exception before it is
                // wrapped.
                session.setPendingException( e );
            }

            String message = MessageFormat.format( "Unable to get connection to DB {0} (database={1})", name, getDatabaseName());
            throw new NosqlException( message, e );
        }
    }

    /**
     * Gets a new connection in the provided locale, or in the default locale if locale is null.
     * @param locale The locale, or null for default locale.
     * @return A newly allocated connection in the specified locale.
     */
    public Connection getConnection(String locale) {
        // A request for the DB's own locale is served from the pool. Any other locale, or null,
        // gets a new unpooled connection that the caller owns and must close. A null locale adds
        // no extra data source properties.
        if (locale != null && locale.equals(getLocale())) {
            return getConnection();
        }
        Connection conn = null;
        Statement stmt = null;

        try {
            if(locale != null) {
                Properties extraDataSourceProperties = new Properties();
                InformixSqliDBManager.setJdbcLocale(extraDataSourceProperties, locale);
                conn = ((JdbcDBManager)dbManager).newConnection(getSessionOptions(), getDatabaseName(), extraDataSourceProperties);
            } else {
                conn = ((JdbcDBManager)dbManager).newConnection(getSessionOptions(), getDatabaseName(), null);
            }

            stmt = conn.createStatement();
            // DATABASE switches the new connection to this Informix database before it is handed
            // out. Only the statement is closed here; the connection goes to the caller.
            String sql = "DATABASE " + getDatabaseName();
            SqlLogUtils.logSql(sql, logger);
            stmt.execute(sql);
        } catch(SQLException e) {
            throw new NosqlException(MessageFormat.format("Unable to connect to {0} database", getDatabaseName()), e);
        } finally {
            JdbcObjectClosers.closeWithoutException(stmt);
        }
        return conn;
    }

    /**
     * Gets a connection that is not in use, or null if no idle connections exist.
     * @return A database connection that is not in use, or null if no idle connections exist.
     */
    @Override
    public Connection getIdleConnection() {
        ConnectionPool cp = connectionPool.get();
        // Never creates the pool. With no pool yet there is nothing idle, so null is returned.
        if (cp == null) {
            return null;
        }
        return cp.getIdleConnection();
    }
    
    @Override
    public void refreshConnections() {
        ConnectionPool cp = connectionPool.get();
        // There is nothing to refresh before the pool exists or after it has been closed.
        if (cp == null || cp.isClosed()) {
            return;
        }
        cp.refresh();
    }

    /**
     * Returns a connection to the connection pool.
     * 
     * @param connection The connection to return.
     */
    @Override
    public void returnConnection( Connection connection ) {
        // A session's transaction connection stays open so its transaction survives. Any other
        // connection is closed. containsValue scans every entry, so the cost grows with the number
        // of sessions in transactions.
        if ( connection != null ) {
            boolean found;
            synchronized ( sessionConnections ) {
                found = sessionConnections.containsValue(connection);
            }
            
            if ( !found ) {
                JdbcObjectClosers.closeWithoutException( connection );
            }
        } else {
            // With assertions disabled, a null connection is silently ignored.
            assert connection != null;
        }
    }

    /**
     * Gets information on the connection pool.
     * @return Information on the health of the connection pool.
     */
    @Override
    public ConnectionPoolStatistics getConnectionPoolStatistics() {
        ConnectionPool cp = connectionPool.get();
        if (cp != null) {
            return cp.getConnectionPoolStatistics();
        } else {
            // Reports zero instead of creating a pool just to read its statistics.
            return BasicConnectionPoolStatistics.ZERO;
        }
    }

    /**
     * Test if the connection pool has any open connections.
     * @return True if the connection pool has any open connections.
     */
    @Override
    public boolean hasOpenConnections() {
        ConnectionPool cp = connectionPool.get();
        if (cp != null) {
            return cp.getConnectionPoolStatistics().getCurrentConnectionCount() > 0;
        } else {
            return false;
        }
    }

    /**
     * Gets the database name.
     * 
     * @return The database name.
     */
    @Override
    public String getDatabaseName() {
        return databaseName;
    }
    
    /**
     * Gets the DB Manager.
     * 
     * @return The DB Manager.
     */
    @Override
    public InformixSqliDBManager getDBManager() {
        return (InformixSqliDBManager)dbManager;
    }

    /**
     * Returns the Locale for this database
     * @return the database's locale
     */
    @Override
    public synchronized String getLocale() {
        // Looked up once and cached. The method is synchronized so concurrent first calls do a
        // single lookup.
        if(locale == null) {
            locale = getDatabaseLocale(databaseName);
        }
        return locale;
    }
    
    private String getDatabaseLocale(String database) {
        // The sysmaster locale is fixed, which avoids looking up sysmaster through itself.
        if(database.equalsIgnoreCase("sysmaster")) {
            return "en_us.UTF8";
        }

        InformixDB sysmasterDb = null;
        Connection connection = null;
        String locale = null;
        
        try {
            // The lookup runs through a sister DB for sysmaster. That DB's connection is returned
            // and its session unset in finally, even on failure.
            sysmasterDb = getSisterDB("sysmaster");
            connection = sysmasterDb.getConnection();
         
            locale = InformixDatabaseUtils.getDatabaseLocale(connection, database, logger);
            
            if (locale == null) {
                // A database without a locale entry uses the configured default.
                locale = sessionOptions.getDatabaseLocaleDefault();
            }
        } catch (Exception e) {
            // Any failure, including a runtime one, is wrapped in a NosqlException with the same
            // message.
            throw new NosqlException(e.getMessage(), e);
        } finally {
            if (sysmasterDb != null) {
                sysmasterDb.returnConnection(connection);
                sysmasterDb.unsetSession();
            }
        }
        return locale;
    }

    /**
     * Gets the Informix server info object, which details information about the Informix instance.
     * @return The InformixServerInfo object for the target Informix server.
     */
    public InformixServerInfo getInformixServerInfo() {
        // Queried at most once under the lock on this; later calls reuse the cached object.
        if ( informixServerInfo == null ) {
            synchronized( this ) {
                if ( informixServerInfo == null ) {
                    queryForInformixServerInfo();
                }
            }
        }
        return informixServerInfo;
    }

    private void queryForInformixServerInfo() {

        // An empty override counts as no override.
        if (sessionOptions.getInformixVersionOverride() != null && sessionOptions.getInformixVersionOverride().length() > 0) {
            String versionOverride = sessionOptions.getInformixVersionOverride();
            String[] versionArray = versionOverride.split("\\.");
            try {
            // the override has the form major.minor.osFixpack, where the first
            // character of the third part is the os and the rest is the fixpack
                int major = Integer.parseInt(versionArray[0]);
                int minor = Integer.parseInt(versionArray[1]);
                // For example, "12.10.FC9" gives major 12, minor 10, os "F" and fixpack "C9".
                String os = versionArray[2].substring(0, 1);
                String fixpack = versionArray[2].substring(1);

                informixServerInfo = new InformixServerInfo( major, minor, os, fixpack );

                logger.debug(MessageFormat.format("Using Informix version override {0}.", versionOverride));
                return;
            } catch (Exception e) {
                // A malformed override is only logged at debug level, and the version is then read
                // from the server. This covers too few parts, a non-numeric major or minor, or an
                // empty third part.
                logger.debug(MessageFormat.format("Cannot parse the Informix version override {0}. Defaulting to no version override.", versionOverride));
            }
        }

        InformixDB sysmasterDb = null;
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            // ensureInformixDB throws IllegalArgumentException if the sister DB is some other DB
            // type.
            sysmasterDb = ensureInformixDB( getSisterDB("sysmaster") );
            connection = sysmasterDb.getConnection();

            String sql = "select dbinfo('version','major'), dbinfo('version','minor'), dbinfo('version','os'), dbinfo('version','level') from sysdual";
            stmt = connection.createStatement();
            SqlLogUtils.logSql( sql, logger );
            rs = stmt.executeQuery( sql );

            if (rs.next()) {
                // The dbinfo columns map in order to major, minor, os and level.
                informixServerInfo = new InformixServerInfo( rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4));                
            } else {
                // Thrown inside the try but not caught by the SQLException handler. It propagates
                // while finally still releases the sysmaster resources.
                throw new NosqlException( "Unable to get Informix server version information" );
            }
        } catch (SQLException e) {
            logger.error( "Unable to get Informix server version information", e );
            
            throw new NosqlException( "Unable to get Informix server version information", e );
        } finally {
            JdbcObjectClosers.closeWithoutException( rs );
            JdbcObjectClosers.closeWithoutException( stmt );
            
            if ( sysmasterDb != null ) {
                sysmasterDb.returnConnection( connection );
                sysmasterDb.unsetSession();
            }
        }
    }

    /**
     * Closes the database. The current session's connection, if any, is removed from the map
     * and closed.
     */
    @Override
    public void close() {
        super.close();
        
        // Only the current thread's session loses its transaction connection here. Other sessions
        // keep theirs.
        Session currentSession = threadLocalSession.get();
        if ( currentSession != null ) {
            // Remove the session's connection from the map immediately and close it.
            synchronized(sessionConnections) {
                Connection connection = sessionConnections.remove( currentSession );
    
                if ( connection != null ) {
                    JdbcObjectClosers.closeWithoutException( connection );
                }
            }
        }
            
        // Close the connection pool only when the current session is the last one using this database.
        boolean currentSessionIsLastSession = sessions.isEmpty() || (sessions.size() == 1 && sessions.contains( currentSession ));
        if (currentSessionIsLastSession  && getSessionOptions().isDatabaseShareCloseEnabled()) {
            ConnectionPool cp = connectionPool.get();
            if (cp != null) {
                cp.close();
                // Connections still counted after the pool is closed are only logged at debug
                // level. The id stays -1 when no session can be found.
                if (cp.getConnectionPoolStatistics().getCurrentConnectionCount() > 0) {
                    int id = -1;
                    try {
                        Session session = Session.getSession();
                        if (session != null) {
                            id = session.getId();
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    logger.debug("active connections remain when closing database {} from session {}", getDatabaseName(), id);
                }
            }
        }
    }
    
    /**
     * Closes the database immediately.
     */
    @Override
    public void closeNow() {
        super.closeNow();
        // Unlike close, this closes every session's transaction connection, not just the current
        // one, before closing the pool immediately.
        closeSessionConnections();
        
        ConnectionPool cp = connectionPool.get();
        if (cp != null) {
            cp.closeNow();
        }
    }

    private void closeSessionConnections() {
        synchronized(sessionConnections) {
            // Done under the map lock, so no session can read its connection from the map while it
            // is being closed and cleared.
            for ( Connection connection : sessionConnections.values() ) {
                JdbcObjectClosers.closeWithoutException( connection );
            }

            sessionConnections.clear();
        }
    }

    /**
     * Drops the given collection from the database.
     * 
     * @param collection The collection to drop.
     * @return True if the collection was dropped, false otherwise.
     */
    @Override
    public synchronized boolean dropCollection( DBCollection collection ) {
        boolean modified = false;

        try {
            modified = InformixCollectionUtils.dropCollection( this, collection.getDescriptor(), getLogger() );
        } catch ( Exception e ) {
            String message = MessageFormat.format( "Unable to drop namespace {0}", collection.getFullName() );
            getLogger().error( message, e );
            throw new NosqlException( message, e );
        } finally {
            // If the last collection is the collection being dropped, remove it from the cache.
            if ( lastCollection != null && lastCollection.getFullName().equals( collection.getFullName() ) ) {
                lastCollection = null;
            }
            removeCollectionFromCache(collection.getName());

            SessionEvent dropCollectionEvent = new SessionEvent( getSession().getId(), SessionEvent.Type.DROP,
                    SessionEvent.Resource.COLLECTION, collection.getFullName() );
            SessionManager.getInstance().sendSessionEvent( dropCollectionEvent, getSession() );
        }

        return modified;
    }

    /**
     * Checks if the given namespace exists in this database.
     * 
     * @param namespace The namespace to check for existence.
     * @return True if the given namespace exists in this database.
     */
    @Override
    public synchronized boolean doesNamespaceExist( String namespace ) {
        return InformixCollectionUtils.doesNamespaceExist( this, namespace, getLogger() );
    }
    
    /**
     * Gets a namespace.
     *
     * @param namespace The namespace to get.
     * @return A namespace.
     */
    @Override
    @SuppressWarnings("deprecation")
    public DBNamespace getNamespace( String namespace ) {
        // The caller could ask for a namespace which identifies an index, check for it
        if ( NamespaceUtils.isIndex( namespace ) ) {
            String indexName = NamespaceUtils.extractIndexName( namespace );
            String dbFiltered = NamespaceUtils.uncheckedFilterDatabase( namespace );
            
            // Index namespaces named "cmd" or "sql" are served as collections over the filtered
            // namespace instead of being looked up as indexes.
            if ( indexName.equals( "cmd" ) || indexName.equals( "sql" ) ) {
                return new InformixDBCollection( this, dbFiltered );                   
            } else {
                return getIndex( dbFiltered );
            }
        } else {
            String collectionName = NamespaceUtils.extractCollectionName( namespace );
            // Relational tables are checked before collections, so an existing relational table is
            // never wrapped as a document collection.
            if ( doesRelationalTableExist( collectionName ) ) {
                return new InformixDBRelationalTable( this,  collectionName );
            } else {
                InformixDBCollection collection = doGetCollection( collectionName );
                return collection;
            }
        }
    }

    /**
     * Gets a collection.
     * 
     * @param collectionName The collection name.
     * @return A collection.
     */
    @Override
    public InformixDBCollection getCollection( String collectionName ) {
        // If the collection given to us exists and is a relational table, then return it as a relational table
        // even if the methods to manipulate it will be different in some respects.
        InformixDBCollection result = getRelationalTable( collectionName );
        // The collection cache is consulted, or a new collection created, only when the name is
        // not a known relational table.
        if ( result == null ) {
            result = doGetCollection( collectionName );
        }
        
        return result;
    }

    /**
     * Creates a collection with the given options.
     * 
     * @param collectionName The collection name.
     * @param options The options.
     * @return A collection.
     */
    @Override
    public InformixDBCollection createCollection( String collectionName, DBObject options ) {
        return (InformixDBCollection)super.createCollection( collectionName, options );
    }

    /**
     * Gets a collection from a string.
     * 
     * @param s The maybe qualified name of a collection.
     * @return A collection.
     */
    @Override
    public InformixDBCollection getCollectionFromString( String s ) {
        return (InformixDBCollection)super.getCollectionFromString( s );
    }

    /**
     * Gets the set of collection names.
     *
     * @return A set of collection names.
     */
    @Override
    public Set<String> getCollectionNames() {
        return getCollectionNames(
            new BasicDBObject( "includeSystem", false )
                    .append( "includeRelational", false )
        );
    }

    /**
     * Gets the set of collection names.
     *
     * @param options The options that can be specified.  Defined options include:
     *                "includeSystem" : (Boolean) Include system collections, defaults to false.
     *                "includeRelational" : (Boolean) Include relational collections, defaults to false.
     * @return A set of collection names.
     */
    @Override
    public Set<String> getCollectionNames( DBObject options ) {
        DBCollection namespaces = getCollection( "system.namespaces" );
        if ( namespaces == null ) {
            throw new RuntimeException( "this is impossible" );
        }

        // A missing option defaults to false for both flags.
        Boolean includeSystem = DocumentFieldHelper.getFieldAsBoolean( options, "includeSystem" );
        if (includeSystem == null) {
            includeSystem = false;
        }

        Boolean includeRelational = DocumentFieldHelper.getFieldAsBoolean( options, "includeRelational" );
        if (includeRelational == null) {
            includeRelational = false;
        }

        List<CollectionDescriptor> collectionDescriptors = InformixCollectionUtils.getTableCollectionDescriptors( this, includeSystem.booleanValue() );
        Set<String> relationalTableNames;
        if (includeRelational){
            // Starts from every table the descriptors report. Tables that also have a namespace
            // entry are removed in the loop below, so each one appears only once, under its
            // namespace name.
            relationalTableNames = new HashSet<String>();
            for ( CollectionDescriptor cd : collectionDescriptors ) {
                relationalTableNames.add( cd.getTable() );
            }
        } else {
            relationalTableNames = Collections.emptySet();
        }
        Iterator<DBObject> i = namespaces.__find( new BasicDBObject(), null, 0, 0, 0, getOptions(), null );

        List<String> names = new ArrayList<String>();

        while ( i.hasNext() ) {
            DBObject o = i.next();

            if ( o.get( "name" ) == null ) {
                throw new NosqlException( "how is name null : " + o );
            }

            String n = o.get( "name" ).toString();
            // Every namespace name must contain a dot, because with none indexOf gives -1 and
            // substring throws. For example, with DB name "mydocs", "mydocs.orders" yields
            // "orders" and "other.orders" is skipped.
            int idx = n.indexOf( "." );
            String root = n.substring( 0, idx );
            
            if ( !root.equals( this.name ) ) {
                continue;
            }
            
            // Names containing "$" are never listed.
            if ( n.indexOf( "$" ) >= 0 ) {
                continue;
            }

            if (includeRelational && o.containsField("table")) {
                // Tables that already have a namespace entry are listed under that entry's name,
                // so drop them from the extra relational table names. Matching is done on the table.
                String table = o.get("table").toString();
                relationalTableNames.remove(table);
            }

            String name = n.substring( idx + 1 );
            names.add( name );
        }

        if (includeRelational){
            names.addAll(relationalTableNames);
        }

        // The names are sorted first and then copied into a LinkedHashSet. Iteration therefore
        // keeps alphabetical order, and a name present both as a namespace and as a relational
        // table appears once.
        Collections.sort(names);
        return new LinkedHashSet<String>( names );
    }

    /**
     * Returns true if and only if a table exists with the same name as the collection and it is
     * known as a collection table.
     * @param tableName the table name to check for
     * @return true iff the table could be a collection table
     */
    public boolean doesCollectionTableExist(String tableName) {
        // Only a table missing from both listings triggers a catalog query. A table that is not
        // found is not cached, so every check for it queries again.
        if ( ! isCachedTable( tableName ) ) {
            updateCollectionAndRelationalTableListings( tableName );
        }
        
        synchronized (this) {
            return collectionTables.contains(tableName);
        }
    }

    private synchronized InformixDBRelationalTable getRelationalTable(String tableName) {
        if ( doesRelationalTableExist( tableName ) ) {
            // A new wrapper is built on each call and is not put in the collection cache.
            InformixDBRelationalTable relationalTable = new InformixDBRelationalTable( this,  tableName );
            relationalTables.add( tableName );
            return relationalTable;
        }
        return null;
    }

    /**
     * returns true if and only if a table exists with the table name.
     * @param tableName the table name to check for
     * @return true iff table exists in the database
     */
    public boolean doesTableExist(String tableName) {
        if ( ! isCachedTable( tableName ) ) {
            updateCollectionAndRelationalTableListings( tableName );
        }
        
        return isCachedTable( tableName );
    }

    /**
     * Returns true if a relational table exists with the provided table name.
     * @param tableName the table name to check for
     * @return true iff the table exists as a relational table
     */
    public boolean doesRelationalTableExist( String tableName ) {
        if ( ! isCachedTable( tableName ) ) {
            updateCollectionAndRelationalTableListings( tableName );
        }

        synchronized (this) {
            return relationalTables.contains( tableName );
        }
    }

    /**
     * Queries the flags column of systables to determine if we should cache
     * this table in the collection tables or relational tables listings.
     */
    private boolean updateCollectionAndRelationalTableListings( String tableName ) {

        if ( ( SystemCollection.INDEXES.getTableName().equals( tableName ) ) ||
              ( SystemCollection.NAMESPACES.getTableName().equals( tableName ) ) ) {
            // System collection tables are always collection tables, so no query is needed.
            collectionTables.add( tableName );
            return true;
        }

        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // A null session forces a pooled connection, so this lookup never runs on a session's
            // transaction connection. The connection is closed directly afterwards.
            connection = getConnection( (Session) null );
            stmt = connection.prepareStatement( "SELECT bitand(flags,1024) FROM systables WHERE tabname = ?" );
            // The catalog is matched on the lower-cased name, but the listings store the name
            // exactly as given. Names that differ only in case are cached separately.
            stmt.setString( 1, tableName.toLowerCase() );

            rs = stmt.executeQuery();
            // The return value only reports whether the table was found. Callers read the listings
            // instead.
            if ( ! rs.next() ) {
                // Not found as a table.
                return false;
            }
            int value = rs.getInt( 1 );

            synchronized ( this ) {
                // A row with the 1024 flag bit set marks a collection table. Any other existing
                // table is treated as relational.
                if ( value == 1024 ) {
                    collectionTables.add( tableName );
                } else {
                    relationalTables.add( tableName );
                }

                return true;
            }
        } catch( SQLException e ) {
            SqlLogUtils.logSqlError( e, getLogger() );

            throw new NosqlException( "Unable to update the listings of known collection and relational tables", e );
        } finally {
            JdbcObjectClosers.closeWithoutException( rs );
            JdbcObjectClosers.closeWithoutException( stmt );
            JdbcObjectClosers.closeWithoutException( connection );
        }
    }

    /**
     * Returns true if the table is listed in collectionTables or relationalTables.  This does not mean the table
     * exists -- use updateCollectionAndRelationalTableListings to update the data in these lists and then
     * correctly make this decision.
     */
    private synchronized boolean isCachedTable( String tableName ) {
        return ( relationalTables.contains( tableName ) || collectionTables.contains( tableName ) );
    }

    /**
     * Gets a collection. This function checks if the collection is the same as the last collection
     * gotten from the database and, if so, returns it immediately. If this variable is not set,
     * it looks up the collection in the cache of collections. If it's not found, it creates a
     * new collection object and places it in the cache of collections then returns it.
     *
     * @param collectionName The collection name.
     * @return A collection.
     */
    @Override
    protected InformixDBCollection doGetCollection( String collectionName ) {
        // Wait time is measured from before the lock on this is taken, so it includes time spent
        // blocked.
        if ( enableThreadStatistics ) {
            threadsWaitingOnGetCollection.incrementAndGet();
            threadStatistics.get().waitStart = System.currentTimeMillis();
        }

        synchronized( this ) {
            if ( collectionCacheEnable ) {
                if ( lastCollection != null ) {
                    // Fast path for repeated access to the same collection. It is used only when
                    // the collection cache is enabled.
                    if ( lastCollection.getName().equals( collectionName ) ) {
                        return (InformixDBCollection)lastCollection;
                    }
                }
            }

            if ( enableThreadStatistics ) {
                threadsWaitingOnGetCollection.decrementAndGet();
                ThreadStatistics stats = threadStatistics.get();
                stats.waitCount++;
                stats.waitTotal += ( System.currentTimeMillis() - stats.waitStart );
                logThreadStatistics();
            }

            // The cache map is consulted even when the last-collection shortcut is disabled.
            InformixDBCollection c = (InformixDBCollection)collectionCache.get( collectionName );
            if ( c != null ) {
                lastCollection = c;
                return c;
            }

            c = new InformixDBCollection( this, collectionName );

            // If new collection isn't the command collection, then record the default table
            if (!collectionName.equals( "$cmd" )) {
                // Recording the table lets later table checks answer from the listings without a
                // catalog query.
                collectionTables.add( c.getTableName() );
            }

            InformixDBCollection temp = (InformixDBCollection)collectionCache.put( collectionName, c );

            if ( temp != null ) {
                lastCollection = temp;
                return temp;
            }

            lastCollection = c;
            return c;
        }
    }

    /**
     * Checks if the current session is in a transaction.
     * 
     * @return True if a connection is associated with the current session.
     */
    @Override
    public boolean isInTransaction() {
        try {
            Session session = getSession();
            // A missing session and any failure to determine the session both count as not in a
            // transaction.
            if ( session == null ) {
                return false;
            }

            synchronized( sessionConnections ) {
                Connection connection = sessionConnections.get( session );
                return connection != null;
            }
        } catch ( Exception e ) {
            return false;
        }
    }
    
    /**
     * Enables transactions for the current session.
     */
    @Override
    public void enableTransactions() {
        Session session = getSession();

        if ( session == null ) {
            throw new NosqlException( "Unable to enable transactions (could not determine the current session)" );
        }

        // Calling this again while transactions are already enabled keeps the existing connection.
        // A new connection is taken from the pool, registered for the session and marked in the
        // session properties. Only after that is it switched to manual commit.
        synchronized ( sessionConnections ) {
            Connection connection = sessionConnections.get( session );
            if ( connection == null ) {
                try {
                    ConnectionPool cp = getConnectionPool();
                    cp.open();
                    connection = cp.getConnection();
                    sessionConnections.put( session, connection );

                    setSessionTransactionProperty( session );
                    
                    connection.setAutoCommit( false );
                } catch ( SQLException e ) {
                    throw new NosqlException( "Unable to enable transactions (could not get connection)", e );
                }
            }
        }
    }

    /**
     * Commits the current transaction. Doesn't disable transactions.
     */
    @Override
    public void commitTransaction() {
        Session session = getSession();

        if ( session == null ) {
            throw new NosqlException( "Unable to commit transaction (could not determine the current session)" );
        }

        synchronized ( sessionConnections ) {
            Connection connection = sessionConnections.get( session );
            if ( connection == null ) {
                if ( isSessionTransactionPropertySet( session ) ) {
                    unsetSessionTransactionProperty( session );
                    throw new NosqlException( MessageFormat.format( "Your transaction was unexpectedly closed. Cannot commit transaction because a connection to DB {0} is no longer associated with the session {1}", name, session.getId() ) );
                } else {
                    throw new NosqlException( "Unable to commit transaction (transactions are not enabled or no connection is associated with the current session)" );
                }
            }

            try {
                // The connection stays bound to the session, so later statements continue in a new
                // transaction on it.
                connection.commit();
            } catch ( SQLException e ) {
                throw new NosqlException( "Unable to commit transaction", e );
            }
        }
    }

    /**
     * Disables transactions. Also commits the current transaction.
     */
    @Override
    public void disableTransactions() {
        Session session = getSession();

        if ( session == null ) {
            throw new NosqlException( "Unable to disable transactions (could not determine the current session)" );
        }

        synchronized( sessionConnections ) {
            Connection connection = sessionConnections.get( session );
            
            if ( connection != null ) {
                try {
                    // Pending work is committed and autocommit is restored before the connection
                    // leaves the map. The connection is closed in finally even if one of these
                    // steps fails. This method does nothing when no transaction is enabled.
                    connection.commit();
                    connection.setAutoCommit( true );

                    unsetSessionTransactionProperty( session );
                    
                } catch ( SQLException e ) {
                    throw new NosqlException( "Unable to disable transactions", e );
                } finally {
                    sessionConnections.remove( session );
                    JdbcObjectClosers.closeWithoutException( connection );
                }
            }
        }
    }

    /**
     * Checks if transactions are supported.
     * 
     * @return True if transactions are supported.
     */
    @Override
    public boolean supportsTransactions() {
        int value = supportsTransactions.get();

        if ( value == -1 ) {
            Connection connection = null;

            try {
                // Asked over a pooled connection outside any session transaction. The answer is
                // stored so later calls skip the query.
                connection = getConnection( (Session) null );
                boolean supported = connection.getMetaData().supportsTransactions();
                if (supportsTransactions.compareAndSet( -1, supported ? 1 : 0 )) {
                    return supported;
                } else {
                    return supportsTransactions.get() == 1;
                }
            } catch ( SQLException e ) {
                processDatabaseException( e, connection );

                String message = MessageFormat.format( "Unable to determine if DB {0} (database={1}) supports transactions", getName(), getDatabaseName() );
                throw new NosqlException( message, e );
            } finally {
                if ( connection != null ) {
                    JdbcObjectClosers.closeWithoutException( connection );
                }
            }
        } else {
            return value == 1;
        }
    }

    /**
     * Rolls back the current transaction.
     */
    @Override
    public void rollbackTransaction() {
        Session session = getSession();

        if ( session == null ) {
            throw new NosqlException( "Unable to roll back transaction (could not determine the current session)" );
        }

        synchronized( sessionConnections ) {
            Connection connection = sessionConnections.get( session );
            
            if ( connection == null ) {
                if ( isSessionTransactionPropertySet( session ) ) {
                    unsetSessionTransactionProperty( session );
                    throw new NosqlException( MessageFormat.format( "Your transaction was unexpectedly closed. Cannot rollback transaction because a connection to DB {0} is no longer associated with the session {1}", name, session.getId() ) );
                } else {
                    throw new NosqlException( "Unable to roll back transaction (transactions are not enabled or no connection is associated with the current session)" );
                }
            }

            try {
                // As with commit, the connection stays bound to the session after the rollback.
                connection.rollback();
            } catch ( SQLException e ) {
                throw new NosqlException( "Unable to roll back transaction", e );
            }
        }
    }

    /*
     * These functions manage a property in the session that remembers transactions.
     * When a transaction is begun, the dbProperties field in the session has a field with this database's name.
     * If that field has a transaction field in it, then you are presumed to be in a transaction.
     * <p/>
     * This is removed when the transaction ends.
     */

    private boolean isSessionTransactionPropertySet(Session session) {
        // The session property layout is {dbProperties: {<DB name>: {transaction: 1}}}. Only the
        // presence of the transaction field counts, not its value.
        Object sessionDBProperties = session.getProperty( "dbProperties" );

        if ( sessionDBProperties != null && sessionDBProperties instanceof BSONObject) {
            Object dbProperty = ((BSONObject)sessionDBProperties).get( name );

            if ( dbProperty != null && dbProperty instanceof BSONObject ) {
                return ((BSONObject)dbProperty).containsField( "transaction" );
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    private void setSessionTransactionProperty( Session session ) {

        // Get the existing properties or create a new object.

        Object sessionDBProperties = session.getProperty( "dbProperties" );
        if ( sessionDBProperties == null || !(sessionDBProperties instanceof BSONObject ) ) {
            sessionDBProperties = new BasicDBObject();
        }

        // Put the transaction property in under the database name.

        Object dbProperty = ((BSONObject)sessionDBProperties).get( name );
        if ( dbProperty != null && dbProperty instanceof BSONObject ) {
            ((BSONObject)dbProperty).put( "transaction", 1 );
        } else {
            dbProperty = new BasicDBObject( "transaction", 1 );
        }

        ((BSONObject)sessionDBProperties).put( name, dbProperty );
        // The properties object is stored back on the session, which matters when a new object was
        // created above.
        session.setProperty( "dbProperties", sessionDBProperties );
    }

    private void unsetSessionTransactionProperty( Session session ) {
        Object sessionDBProperties = session.getProperty( "dbProperties" );

        if ( sessionDBProperties != null && sessionDBProperties instanceof BSONObject) {
            // dbProperty contains the Informix database name-specific data for this session
            Object dbProperty = ((BSONObject)sessionDBProperties).get( name );

            if ( dbProperty != null && dbProperty instanceof BSONObject ) {
                // If this session actually does have the transaction field, remove it and store the properties back
                // in the session. Otherwise, nothing needs to be done.
                if ( ((BSONObject)dbProperty).containsField( "transaction" ) ) {
                    ((BSONObject)dbProperty).removeField( "transaction" );
                    ((BSONObject)sessionDBProperties).put( name, dbProperty );
                    session.setProperty( "dbProperties", sessionDBProperties );
                }
            }
        }
    }

    /**
     * Sets the auto commit property on the current connection used by this session.
     *
     * @param autoCommit The new auto commit mode.
     */
    @Override
    public void setAutoCommit( boolean autoCommit ) {
        Session session = getSession();

        if ( session == null ) {
            throw new NosqlException( "Unable to set auto commit (could not determine the current session)" );
        }

        synchronized( sessionConnections ) {
            Connection connection = sessionConnections.get( session );
            
            if ( connection != null ) {
                // Without a transaction connection this does nothing; pooled connections are left
                // unchanged.
                try {
                    connection.setAutoCommit( autoCommit );
                } catch ( SQLException e ) {
                    throw new NosqlException( "Unable to set auto commit (no session connection set)", e );
                }
            }
        }
    }

    /**
     * Gets the auto commit property on the current connection used by this session.
     *
     * @return The auto commit mode.
     */
    @Override
    public boolean getAutoCommit() {
        Session session = getSession();

        synchronized( sessionConnections ) {
            Connection connection = sessionConnections.get( session );
            
            if ( connection != null ) {
                try {
                    return connection.getAutoCommit();
                } catch ( SQLException e ) {
                    throw new NosqlException( "Unable to get auto commit" );
                }
            } else {
                // Sessions without a transaction connection report autocommit as on.
                return true;
            }
        }
    }

    /**
     * Executes a SQL query on the Informix server and returns a result set (not documents).
     * 
     * @param sql The SQL query.
     * @return A list of DBObjects.
     */
    @Override
    public List<DBObject> sqlQuery(String sql) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        
        List<DBObject> dbObjects = new ArrayList<DBObject>();

        try {
            // Uses the session's transaction connection when one exists, so the query sees
            // uncommitted work of that transaction. returnConnection in finally leaves such a
            // connection open and closes any other.
            conn = getConnection();
            stmt = conn.createStatement();
            resultSet = stmt.executeQuery(sql);
            ResultSetMetaData rsmd = resultSet.getMetaData();

            int columnCount = rsmd.getColumnCount();

            while(resultSet.next()) {
                BasicDBObject object = new BasicDBObject();
                for(int i = 1; i <= columnCount; ++i) {
                    // Each row becomes one document keyed by column label, in column order.
                    object.append(rsmd.getColumnLabel(i), resultSet.getObject(i));
                }
                dbObjects.add(object);
            }
        } catch(SQLException e) {
            processDatabaseException(e, conn);
            // processDatabaseException sees the error together with its connection before the
            // error is wrapped.
            throw new NosqlException(e);
        } finally {
            JdbcObjectClosers.closeWithoutException( resultSet );
            JdbcObjectClosers.closeWithoutException(stmt);
            returnConnection( conn );
        }

        return dbObjects;
    }
    
    /**
     * Removes the collection with the given name from the collection cache and if a
     * collection object exists corresponding to the collection, it will be removed.
     * 
     * @param collectionName The name of the collection to remove.
     */
    @Override
    public synchronized void removeCollectionFromCache( String collectionName ) {
        String fullName = namePlusDot + collectionName;

        // If the last collection is the collection being removed, update the last collection
        if ( lastCollection != null && lastCollection.getFullName().equals( fullName ) ) {
            lastCollection = null;
        }

        // Remove the collection from the cache.
        collectionCache.remove( collectionName );

        // Both listings are cleared for the derived table name, so the next table check queries
        // the catalog again.
        String tableName = NamespaceUtils.convertCollectionNameToTableName( collectionName );

        // Remove the table from the lists of known collection and relational tables
        collectionTables.remove( tableName );
        relationalTables.remove( tableName );
    }

    /**
     * Computes the sizes of all the collections in the database.
     *
     * @return The computed size of all the collections in the database.
     */
    @Override
    public ByteValue computeSize() {
        // Only non-system, non-relational collections are counted. Index sizes are always
        // computed, never estimated.
        Set<String> collectionNames = getCollectionNames();

        ByteValue total = ByteValue.ZERO;
        for (String collectionName : collectionNames) {
            InformixDBCollection collection = this.getCollection(collectionName);
            total = total.add(collection.computeSize());

            List<InformixDBIndex> indexes = collection.getIndexes();
            for (InformixDBIndex index : indexes) {
                total = total.add(index.computeSize());
            }
        }

        return total;
    }

    /**
     *
     * Computes the used size of all the dbspaces that belong to this database.
     *
     * @return total size used by all the dbspaces of this database
     * 
     */
    @Override
    public ByteValue computeSizePerDatabaseSpaces() {
        return InformixDatabaseUtils.calculateDatabaseSizePerDbspaces(this, getLogger());
    }

    /**
     * Estimates the sizes of all the collections in the database.
     *
     * @return The estimated size of all the collections in the database.
     */
    @Override
    public ByteValue estimateSize() {
        Set<String> collectionNames = getCollectionNames();

        ByteValue total = ByteValue.ZERO;
        for (String collectionName : collectionNames) {
            InformixDBCollection collection = this.getCollection(collectionName);
            total = total.add(collection.estimateSize());

            List<InformixDBIndex> indexes = collection.getIndexes();
            for (InformixDBIndex index : indexes) {
                total = total.add(index.computeSize());
            }
        }

        return total;
    }
    
    /**
     * Estimates the sizes of all the collections in the database.
     *
     * @param divisor The divisor; a value of one computes the exact size.
     * @param updateStatistics Whether statistics are updated.
     * @return The estimated size of all the collections in the database.
     */
    @Override
    public ByteValue estimateSize(long divisor, boolean updateStatistics) {
        // A divisor below one is rejected. A divisor of exactly one gives the exact size through
        // computeSize and ignores updateStatistics.
        if (divisor < 1) {
            throw new IllegalArgumentException("Divisor must be greater than or equal to one");
        }

        if (divisor == 1) {
            return this.computeSize();
        }
        
        Set<String> collectionNames = getCollectionNames();

        ByteValue total = ByteValue.ZERO;
        for (String collectionName : collectionNames) {
            InformixDBCollection collection =  this.getCollection(collectionName);
            total = total.add(collection.estimateSize(divisor, updateStatistics));

            List<InformixDBIndex> indexes = collection.getIndexes();
            for (InformixDBIndex index : indexes) {
                total = total.add(index.computeSize());
            }
        }

        return total;
    }

    /**
     * Gets a sister database.
     *
     * @param name The sister database name.
     * @return A sister database.
     */
    @Override
    public InformixDB getSisterDB( String name ) {
        return (InformixDB)super.getSisterDB( name );
    }

    /**
     * This function ensures that the database is an InformixDB.
     * 
     * @param db A DB.
     * @return The same DB, only as an InformixDB.
     */
    public static InformixDB ensureInformixDB( DB db ) {
        if ( db instanceof InformixDB ) {
            return (InformixDB)db;
        }
        
        // Anything else, including null, is rejected.
        throw new IllegalArgumentException( "db is not an instance of InformixDB" );
    }

    @Override
    public JdbcDBExceptionProcessor getDBExceptionProcessor() {
        return exceptionProcessor;
    }

    @Override
    public void processDatabaseException(Exception exception, Connection connection) {
        // The current session is passed along; no namespace is known here.
        exceptionProcessor.processDatabaseException(exception, this, getSession(), connection, null);
    }

    @Override
    public void processDatabaseException(Exception exception, Connection connection, String namespace) {
        exceptionProcessor.processDatabaseException(exception, this, getSession(), connection, namespace);
    }
}
