package com.ibm.nosql.client;

import com.ibm.arcs.basic.strings.StringUtils;
import com.ibm.arcs.basic.time.HighFrequencySecond;
import com.ibm.arcs.collections.map.GenericMultiMap;
import com.ibm.arcs.collections.map.GenericMultiValueMap;
import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.informix.request.InformixSqliDBManager;
import com.ibm.nosql.informix.util.InformixDatabaseUtils;
import com.ibm.nosql.jdbc.request.JdbcDBManager;
import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.request.DBManagerFactory;
import com.ibm.nosql.request.DBManagerRegistry;
import com.ibm.nosql.request.GetMoreRequest;
import com.ibm.nosql.request.InsertRequest;
import com.ibm.nosql.request.KillCursorsRequest;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.Request;
import com.ibm.nosql.security.AuthenticationInfo;
import com.ibm.nosql.server.BasicExecutionResult;
import com.ibm.nosql.server.ExecutionResult;
import com.ibm.nosql.server.ServerStatus;
import com.ibm.nosql.server.ServerStatusProvider;
import com.ibm.nosql.server.SessionStatus;
import com.ibm.nosql.util.InternalClock;
import com.ibm.nosql.util.NamespaceUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bson.BSONObject;
import org.bson.io.PoolOutputBuffer;
import org.bson.util.SimplePool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.helpers.BasicMDCAdapter;
import org.slf4j.spi.MDCAdapter;

/**
 * This represents a session that is maintained and used by the drivers to maintain state for the client
 * driver and server.
 * The session maintains a pool of output buffers used for encoding.
 */

//TODO: At some point in the near future, we will *need* to make this class thread-safe.
public class Session implements SessionEventHandler,
    ServerStatusProvider
{
    public static final String	PROPERTY_LISTENER_OBJECT = "listener";

    public static final String PROPERTY_LISTENER_ID = "listenerId";

    public static final String PROPERTY_MESSAGE_HANDLER = "messageHandler";
    public static final String PROPERTY_SESSION_ID = "sessionId";
    public static final String PROPERTY_REMOTE_ADDRESS = "remoteAddress";
    public static final String PROPERTY_REMOTE_PORT = "remotePort";

    public static final String PROPERTY_DB_PROPERTIES = "dbProperties";
    public static final String PROPERTY_DB_TRANSACTION = "transaction";

    /**
     * Context information for this session.
     *
     * It is recommended that any non-driver specific context info, be stored inside MDC and this context map.
     * It is retrieved by logging frameworks like logback and then available in the pattern or layout definition.
     *
     */
    public static final MDCAdapter context = new BasicMDCAdapter();

    /** The name of the database to use for authorized functions */
    protected static final String ADMIN_DATABASE_NAME = "admin";

    private static final Logger logger = LoggerFactory.getLogger( Session.class );

    //TODO: Move to a VersionInfo class, or make into a property value "version".
    //Has the build manage the version.
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 1;
    private static final String FULL_VERSION = "1.1.0-SNAPSHOT";

    final public AtomicInteger REQUEST_ID = new AtomicInteger();

    //The unique id for this session.
    private final int												id;

    private final SessionManager									sessionManager;

    private DBManager												dbManager;

    //TODO: put the client options in here
    private SessionOptions sessionOptions;

    private final ServerAddress										serverAddress;

    private final List<ServerAddress>								serverAddressList;

    //TODO: may put in SessionOptions
    private WriteConcern											writeConcern		= WriteConcern.ACKNOWLEDGED;

    private final Bytes.OptionHolder								networkOptions		= new Bytes.OptionHolder( null );

    private final SessionStatus										sessionStatus		= new SessionStatus( this );

    private SessionStatus											previousSessionStatus = null;

    private HighFrequencySecond										lastUse				= null;

    /**
     * Starts at construction time, so the first expired-cursor sweep happens more than 60 seconds
     * after the session is created.
     */
    private HighFrequencySecond										lastCursorCheck		= InternalClock.current();

    private Exception												pendingException	= null;

    private AtomicBoolean											closed = new AtomicBoolean( false );

    //The most recently used database, kept when database caching is enabled.
    private DB														lastDB				= null;

    private InetAddress remoteAddress = null;

    private int remotePort = 0;

    private final ThreadLocal<ResponseBuilder>	responseBuilder		= new ThreadLocal<ResponseBuilder>();

    private ExecutionResult											executionResult		= null;

    private final Queue<InsertRequest>								insertRequestQueue	= new ConcurrentLinkedQueue<InsertRequest>();

    private final AtomicLong cursorId = new AtomicLong();

    /**
     * Access-ordered map: put() and get() move an entry to the end, so iteration runs from least
     * to most recently touched. Lookups in this class scan values() or remove by key, and neither
     * reorders entries.
     */
    private final LinkedHashMap<Long,QueryResultCursor> cursors = new LinkedHashMap<>( 20, .75F, true );

    private final AtomicInteger openedCursorCount = new AtomicInteger();

    private final AtomicInteger timedOutCursorCount = new AtomicInteger();

    private final SessionMaintenanceThread sessionMaintenanceThread;

    private final Properties properties = new Properties();

    private final Queue<SessionEvent> sessionEventQueue = new ConcurrentLinkedQueue<>();

    /** Indicates if authentication should be performed when user connected to the server*/
    private boolean authenticationEnable = true;

    /** Session nonce used for authentication */
    private String nonce = "";

    /** AuthInfo related to set of databases */
    private LinkedHashMap<String, AuthenticationInfo> authenticationInfos = new LinkedHashMap<>(5, 1.0f, true);

    public synchronized InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public synchronized void setRemoteAddress(final InetAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public synchronized int getRemotePort() {
        return remotePort;
    }

    public synchronized void setRemotePort(final int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * Get session nonce used for authentication
     */
    public synchronized String getNonce() {
        return nonce;
    }

    /**
     * Set session nonce used for authentication
     */
    public synchronized void setNonce(final String nonce) {
        this.nonce = nonce;
    }

    /**
     * Clear session nonce used for authentication
     */
    public synchronized void clearNonce(){
        this.nonce = "";
    }

    /**
     * Set to enable or disable authentication.
     * @param authenticationEnable true will require authentication and false will not.
     */
    public synchronized void setAuthenticationEnable(final boolean authenticationEnable) {
        this.authenticationEnable = authenticationEnable;
    }

    /**
     * Get authentication enabled.
     * @return true if authentication is enabled, false otherwise.
     */
    public synchronized boolean isAuthenticationEnabled() {
        return authenticationEnable;

    }

    /**
     * Add authentication info into a local store within this session, keyed by its database name.
     *
     * @param authInfo authentication info to store
     */
    public synchronized void addAuthenticationInfo(final AuthenticationInfo authInfo) {
        // An entry for the same database name replaces the earlier one.
        authenticationInfos.put(authInfo.getDbName(), authInfo);
    }

    /**
     * Update logging context with local session specific values.
     */
    public synchronized void updateContext() {
        //This always put/overwrite the sessionId.
        final String sessionIdString = Integer.toString(id);
        // The id goes to both the SLF4J MDC and the static context, which getSession reads back on
        // this thread.
        MDC.put(PROPERTY_SESSION_ID, sessionIdString);
        context.put(PROPERTY_SESSION_ID, sessionIdString);

        final Object listenerId = getProperty(PROPERTY_LISTENER_ID);
        if(listenerId != null) {
            final String listenerIdString = (listenerId.toString());
            MDC.put(PROPERTY_LISTENER_ID, listenerIdString);
            context.put(PROPERTY_LISTENER_ID, listenerIdString);
        } else {
            // Keys with no current value are removed so that values left on this thread by another
            // session do not appear in this session's log lines.
            MDC.remove(PROPERTY_LISTENER_ID);
            context.remove(PROPERTY_LISTENER_ID);
        }

        if(remoteAddress != null) {
            final String remoteAddressString = remoteAddress.getHostAddress();
            MDC.put(PROPERTY_REMOTE_ADDRESS, remoteAddressString);
            context.put(PROPERTY_REMOTE_ADDRESS, remoteAddressString);
        } else {
            MDC.remove(PROPERTY_REMOTE_ADDRESS);
            context.remove(PROPERTY_REMOTE_ADDRESS);
        }

        // A port of 0 or less counts as unset.
        if(remotePort > 0) {
            final String remotePortString = Integer.toString(remotePort);
            MDC.put(PROPERTY_REMOTE_PORT, remotePortString);
            context.put(PROPERTY_REMOTE_PORT, remotePortString);
        } else {
            MDC.remove(PROPERTY_REMOTE_PORT);
            context.remove(PROPERTY_REMOTE_PORT);
        }
    }

    public synchronized void unsetContext() {
        MDC.remove(PROPERTY_SESSION_ID);
        context.remove(PROPERTY_SESSION_ID);

        MDC.remove(PROPERTY_LISTENER_ID);
        context.remove(PROPERTY_LISTENER_ID);

        MDC.remove(PROPERTY_REMOTE_ADDRESS);
        context.remove(PROPERTY_REMOTE_ADDRESS);

        MDC.remove(PROPERTY_REMOTE_PORT);
        context.remove(PROPERTY_REMOTE_PORT);
    }

    /**
     * Retrieve a session for the current thread by looking at the logging context.
     * Note: This operation is slow (converting from string to int representation)
     * so ensure that it is kept to a minimum.
     * @return the Session in the current thread.
     */
    public static Session getSession() {
        final String sessionIdString = context.get(PROPERTY_SESSION_ID);
        Integer sessionId = null;
        // With no session id in the context, null is returned.
        if(sessionIdString != null) {
            try {
                sessionId = Integer.parseInt(sessionIdString);
            } catch(Exception e) {
                logger.debug("unable to parse integer session id from string ''{}''", sessionIdString);
            }
            return SessionManager.getInstance().getSession(sessionId);
        }
        return null;
    }

    /** Return auth info for given db name from local store.
     *  @return AuthenticationInfo object associated with the dbName given,
     *  or null if dbName doesn't exist in local store.
     */
    public synchronized AuthenticationInfo getAuthenticationInfo(final String dbName) {
        return authenticationInfos.get(dbName);
    }

    /** Return auth info for given db from local store.
     * @return AuthenticationInfo object associated with given db,
     *  or null if db isn't found in local store.
     */
    public synchronized AuthenticationInfo getAuthenticationInfo(final DB db) {
        return authenticationInfos.get(db.getName());
    }

    /** Remove AuthenticationInfo associated with given db from
     * session's local store */
    public synchronized void removeAuthenticationInfo(final DB db){
        authenticationInfos.remove(db.getName());
    }

    /** Remove all AuthenticationInfo objects associated with this session.
     * Will essentially logout all databases from this session.
     */
    public synchronized void clearAuthenticationInfo(){
        authenticationInfos.clear();
    }

    // Databases used by this session, keyed by name.
    private final Map<String, DB>									dbCache = new HashMap<String, DB>();

    /**
     * SimplePool keeps at most 1000 idle buffers and creates a new one whenever none is free.
     */
    SimplePool<PoolOutputBuffer> bufferPool = new SimplePool<PoolOutputBuffer>( 1000 ) {
        @Override
        protected PoolOutputBuffer createNew() {
            return new PoolOutputBuffer();
        }
    };

    public PoolOutputBuffer getBufferFromPool() {
        return bufferPool.get();
    }

    public void returnBufferToPool(final PoolOutputBuffer buffer) {
        bufferPool.done(buffer);
    }

    Session( final SessionManager sessionManager, final SessionOptions sessionOptions ) {
        // Ids come from a counter shared by all sessions, so each session gets a distinct id.
        // equals and hashCode rely on this.
        id = SessionManager.SESSION_ID.getAndIncrement();
        this.sessionManager = sessionManager;
        this.sessionOptions = sessionOptions;

        //Get the dbManager for these options.
        dbManager = DBManagerRegistry.getDBManager( sessionOptions );

        //TODO: work on this part.  Not clear on what ServerAddress is...
        if ( sessionOptions instanceof ListenerOptions ) {
            // Listener sessions take the address from their options.
            serverAddress = ( (ListenerOptions) sessionOptions ).getServerAddress();
        }
        else {
            try {
                // Other sessions build a default ServerAddress. Failure to resolve the host is
                // rethrown as NosqlException.
                serverAddress = new ServerAddress();
            }
            catch ( final UnknownHostException e ) {
                throw new NosqlException( "Unable to create server address object for new session", e );
            }
        }

        // The list always holds exactly this one address and cannot be modified.
        serverAddressList = buildUnmodifiableList( serverAddress );

        //Set last use time
        lastUse = InternalClock.current();
        // The maintenance thread exists only when the insert batch queue is enabled. It is started
        // here, before the constructor returns.
        if ( sessionOptions.isInsertBatchQueueEnabled() ) {
            sessionMaintenanceThread = new SessionMaintenanceThread( sessionOptions.getInsertBatchQueueFlushInterval() );
            sessionMaintenanceThread.start();
        }
        else {
            sessionMaintenanceThread = null;
        }
    }

    Session( final SessionManager sessionManager ) {
        this(sessionManager, new BaseOptions());
    }

    public synchronized DBManager getDBManager() {
        return dbManager;
    }

    public synchronized void setDBManager( final DBManager dbManager ) {
        if (dbManager == null){
            throw new NullPointerException( "dbManager cannot be null");
        }
        this.dbManager = dbManager;
    }

    public int getId() {
        return id;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public Object getProperty(final Object key) {
        // Properties is a Hashtable, so a null key throws NullPointerException.
        return properties.get( key );
    }

    public void setProperty(final Object key, final Object value) {
        // A null key or null value throws NullPointerException.
        properties.put( key, value );
    }

    private final static List<ServerAddress> buildUnmodifiableList( final ServerAddress serverAddress ) {
        final List<ServerAddress> tmp = new ArrayList<ServerAddress>( 1 );
        tmp.add( serverAddress );
        return Collections.unmodifiableList( tmp );
    }

    public SessionOptions getSessionOptions() {
        return sessionOptions;
    }

    /** Options of this session alone, such as those naming the database user it logged in as. */
    public void setSessionOptions( final SessionOptions sessionOptions ) {
        this.sessionOptions = sessionOptions;
    }

    /**
     * Returns Session major version number.
     *
     * @return
     *            Session major version number.
     */

    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    /**
     * Returns Session minor version number.
     *
     * @return
     *            Session minor version number.
     */
    public static int getMinorVersion() {
        return MINOR_VERSION;
    }

    /**
     * Returns Session version number.
     *
     * @return
     *            Session version number.
     */

    public String getVersion() {
        return FULL_VERSION;
    }

    public Exception getPendingException() {
        // Read-and-clear: a second call returns null until another exception is set.
        final Exception reference = pendingException;
        pendingException = null;
        return reference;
    }

    public boolean hasPendingException() {
        return pendingException != null;
    }

    public void setPendingException( final Exception pendingException ) {
        // The first exception is kept. Later ones are dropped until getPendingException clears it.
        if ( this.pendingException == null ) {
            this.pendingException = pendingException;
        }
    }

    /**
     * Adds insert request to insert queue.
     *
     * @param insertRequest
     *            insert request.
     */
    public void addInsertRequestToQueue( final InsertRequest insertRequest ) {
        insertRequestQueue.add( insertRequest );
    }

    // TODO: add interval before timeout (if we have a gap in the timing, we want to make sure that the executing run of this and the next one do not run at the same time)
    /**
     * Flushes insert queue for this session.
     */
    public void flushInsertQueue() {
        // Unlocked fast path. The queue is concurrent, so an empty queue costs no lock.
        if ( insertRequestQueue.isEmpty() ) {
            return;
        }

        synchronized ( this ) {
            // Grouping by namespace yields one batch insert per collection, however many requests
            // were queued for it.
            final GenericMultiMap<String, InsertRequest> namespaceInsertRequestMap = new GenericMultiValueMap<String, InsertRequest>();
            InsertRequest request = null;

            // Drains everything queued at this moment. Requests added after poll returns null wait
            // for the next flush.
            while ( (request =insertRequestQueue.poll()) != null ) {
                namespaceInsertRequestMap.put( request.getNamespace(), request );
            }

            for ( final String namespace : namespaceInsertRequestMap.keySet() ) {
                final List<DBObject> documents = new ArrayList<>();

                for ( final InsertRequest insertRequest : namespaceInsertRequestMap.getMulti( namespace ) ) {
                    documents.addAll( insertRequest.getDocuments() );
                }

                // getCollection goes through getDB, which takes this same lock. Re-entry is
                // allowed.
                final DBCollection collection = getCollection( namespace );
                // The batch always uses FSYNC_SAFE, whatever write concern the queued requests
                // carried.
                final InsertRequest batchInsertRequest = new InsertRequest( this, collection, documents, WriteConcern.FSYNC_SAFE );
                batchInsertRequest.setBypassQueue();
                //Force the queue bypass to avoid nesting.

                collection.getDB().getRequestHandler().processInsert( batchInsertRequest );
                //TODO: invalidate anything?  Pretty sure we don't alter counts or anything else...
            }
        }
    }

    private class SessionMaintenanceThread extends Thread {

        final long sleepMillis;

        public SessionMaintenanceThread( final long sleepMillis ) {
            setName( "Session-"+Session.this.getId()+"-MaintenanceThread" );
            this.sleepMillis = sleepMillis;
        }

        @Override
        public void run() {
            // The flag is re-checked before each cycle, so after close the thread ends within one
            // sleep interval, or sooner when interrupted.
            while ( !closed.get() ) {
                performMaintenance();
                try {
                    Thread.sleep(sleepMillis);
                } catch (final InterruptedException e) {
                    // Interruption ends the thread. close and closeNow interrupt it when it is
                    // still alive after waiting one second.
                    break;    //gracefully shutdown
                }
            }
        }

    }

    /**
     * Flushes the insert queue and, at most once a minute, closes expired cursors.
     */
    private void performMaintenance() {
        // Runs on the maintenance thread. flushInsertQueue takes the session lock itself.
        flushInsertQueue();
        final HighFrequencySecond current = InternalClock.current();
        // Strictly more than 60 seconds must pass. With the last check at second 100, a tick at
        // 160 skips and one at 161 sweeps.
        if ( current.getSeconds() - lastCursorCheck.getSeconds() > 60 ) {
            closeExpiredCursors( current );
            synchronized ( this ) {
                lastCursorCheck = current;
            }
        }
    }


    /**
     * Returns database with specified name for this session.
     *
     * @param dbName
     *            database name.
     * @return Database instance.
     * @dochub crud
     */
    public synchronized DB getDB( String dbName ) {
        // Names are cleaned before any lookup so the cache keys and the lastDB comparison use one
        // form.
        dbName = NamespaceUtils.cleanNamespace( dbName );
        //If db caching is enabled and use of the last db.
        if ( sessionOptions.isDatabaseCacheEnabled() && lastDB != null && lastDB.getName().equals( dbName ) ) {
            //Set the session
            if ( lastDB instanceof SharedDB ) {
                ( (SharedDB) lastDB ).setSession( this );
            }
            // The fast path binds a shared database to this session each time it is handed out.
            return lastDB;
        }

        DB db = null;
        db = dbCache.get( dbName );
        // A miss creates the database through the db manager and caches it under the cleaned name.
        if ( db == null ) {
            //Item not cached, get new one.
            db = dbManager.getDB( this, dbName );
            dbCache.put( dbName, db );
        } else {
            //Cached db did not return proper name...This is an error condition.
			if ( ! db.getName().equals( dbName ) ) {
                // A cached entry whose name differs from its key is treated as an error. The
                // result is recorded on the session before throwing.
                final String message = InformixDatabaseUtils.buildDuplicateDatabaseMessage( dbName, db );
				logger.debug(message);
				final NosqlException exc = new NosqlException( message );

				setExecutionResult(new BasicExecutionResult(exc));
                throw exc;
			}
            //Else, check whether a shared database belongs to this session.
            if ( db instanceof SharedDB ) {
                final SharedDB sharedDb = (SharedDB) db;
                Session session;
                try {
                    session = db.getSession();
                } catch ( final NosqlException e ) {
                    session = null;
                }
                if ( session == null ) {
                    // if this occurs, the session is not set, so set it.
                    sharedDb.setSession( this );
                } else if ( session != this ) {
                    final String message = MessageFormat.format( "Unable to get db {0}.  Shared database used by another session in the same thread.",
                        dbName );
                    final NosqlException exc = new NosqlException( message );
                    logger.error( message,exc );
                    setExecutionResult(new BasicExecutionResult(exc));
                    throw exc;
                }
            }
        }

		// lastDB is filled only when database caching is enabled, so the fast path in getDB never
		// fires otherwise.
		if ( sessionOptions.isDatabaseCacheEnabled() ) {
			lastDB = db;
		}

        return db;
    }

    synchronized DB getDbFromCache( final String dbName ) {
        final DB db = dbCache.get( dbName );
        return db;
    }

    public synchronized void returnDB( final DB db ) {
        //TODO: This needs to close the database if possible and log whether or not this should be cached.
        dbCache.remove( db.getName() );
        // lastDB is cleared too, otherwise the fast path in getDB would keep returning the
        // released database.
        if ( lastDB != null && lastDB.getName().equals( db.getName() ) ) {
            lastDB = null;
        }
        if ( db instanceof SharedDB ) {
            ( (SharedDB) db ).unsetSession();
        }
    }


    /**
     * TODO: MAKE CALLED BY COMMAND PROCESSOR
     * Creates the database with specified name and returns it for this session.
     *
     * @param dbName
     *            database name.
     * @return Database instance.
     * @dochub crud
     */
    public synchronized DB createDB( final String dbName, final String locale, final String dbspace, DBManagerFactory dbManagerFactory ) {

        //Get the name of the database from the namespace.
        final String databaseName = NamespaceUtils.extractInformixDatabaseName( dbName );
        Connection connection = null;

        //Informix implementation details for creating the database.

        //TODO, IMPORTANT WE NEED TO MAKE DBMANAGER INTERFACE COMPLIANT HERE...
        try {
            if ( dbManagerFactory == null ) {
                dbManagerFactory = DBManagerRegistry.getDefaultDBManagerFactory( sessionOptions );
            }
			//TODO: make this act like gets!  Pass through, but have it re-throw an NosqlException!

            if ( locale != null ) {
                final Properties extraDataSourceProperties = new Properties();
                InformixSqliDBManager.setJdbcLocale( extraDataSourceProperties, locale );
                // The db manager must be a JdbcDBManager; any other kind fails with
                // ClassCastException. A locale reaches the connection only through the extra data
                // source properties.
                connection = ( (JdbcDBManager) getDBManager() ).newConnection( getSessionOptions(), dbName, extraDataSourceProperties );
            }
            else {
				connection = ( (JdbcDBManager) getDBManager() ).newConnection( getSessionOptions(), dbName, null );
            }

            InformixDatabaseUtils.createDatabase( connection, dbName, databaseName, dbspace, sessionOptions, logger );

        }
        catch ( final SQLException e ) {
            final String message = MessageFormat.format( "Unable to create db {0} (database={1})", dbName, databaseName );
            throw new NosqlException( message, e );
        }
        finally {
            // Runs on success and on failure, so the connection used for creation is not left
            // open.
            JdbcObjectClosers.closeWithoutException( connection );
        }

        // Returned through getDB so the new database is cached and bound like any other.
        return this.getDB( dbName );
    }

    public DBCollection getCollection( final String namespace ) {
        //Get the dbName
        final String dbName = NamespaceUtils.extractDBName( namespace );
        final DB db = getDB( dbName );
        //Return the collection.
        final String collectionName = NamespaceUtils.extractCollectionName( namespace );
        return db.getCollection( collectionName );
    }

    public DBNamespace getNamespace( final String namespace ) {
        final String dbName = NamespaceUtils.extractDBName( namespace );
        final DB db = getDB( dbName );
        if ( db instanceof SharedDB ) {
            // we call getDB() above which makes sure the session is set.
            ( (SharedDB) db ).setSession( this );
        }
        return db.getNamespace( namespace );
    }

    public synchronized Collection<DB> getUsedDatabases() {
        return new ArrayList<DB>( dbCache.values() );
    }

    /**
     * Returns a list of all database names in database.
     *
     * @return List of database names.
     */
    //TODO: THIS IS TEMPORARY UNTIL WE GET COMMAND PROCESSOR AND 'ADMIN' ISSUES DONE.
    public List<String> getDatabaseNames() {
        try {
            return getDBManager().getDBNames( this );
        }
        catch ( final Exception e ) {
            throw new NosqlException( "Unable to get database names", e );
        }
    }

    /**
     * Returns a set of all databases.
     *
     * @return Set of databases.
     */
    public Set<DB> getDatabases() {
        //TODO , getDatabaseNames() should be abstracted first
        final Set<DB> databases = new HashSet<DB>();
        final List<String> names = getDatabaseNames();
        for ( final String name : names ) {
            databases.add( getDB( name ) );
        }
        return databases;
    }

    public void dropDatabase( final String dbName ) {
        getDB( dbName ).dropDatabase();
    }

    public List<String> dropDatabases() {
        final List<String> databases = getDatabaseNames();
        for ( final DB db : getDatabases() ) {
            if ( db instanceof SharedDB ) {
                ( (SharedDB) db ).setSession( this );
            }
            db.dropDatabase();
        }
        return databases;
    }

    /**
     * Thread-local: each thread using this session gets its own builder, created on first use.
     */
    public ResponseBuilder getResponseBuilder() {
        ResponseBuilder rb = responseBuilder.get();
        if ( rb == null ) {
            rb = new ResponseBuilder( serverAddress );
            responseBuilder.set( rb );
        }
        return rb;
    }

    // *****************************************************
    // * Mongo DB compatability properties/methods
    // *****************************************************

    public ServerAddress getAddress() {
        return serverAddress;
    }

    public List<ServerAddress> getAllAddress() {
        return serverAddressList;
    }

    public List<ServerAddress> getServerAddressList() {
        return serverAddressList;
    }

    public void addOption( final int option ) {
        networkOptions.add( option );
    }

    public void setOptions( final int options ) {
        networkOptions.set( options );
    }

    public void resetOptions() {
        networkOptions.reset();
    }

    public int getOptions() {
        return networkOptions.get();
    }

    public Bytes.OptionHolder getNetworkOptions() {
        return networkOptions;
    }

    // *****************************************************
    // * End Mongo DB compatability properties/methods
    // *****************************************************

    /**
     * Sets the execution result on this session.
     * The result is used as a 'return value' for some results.
     *
     * @param result
     *            result on this session
     */
    public void setExecutionResult( final ExecutionResult result ) {
        logger.trace( "setResult : {}", result );
        executionResult = result;
    }

    /**
     * Gets the execution result.
     *
     * @return result on this session
     */
    public ExecutionResult getExecutionResult() {
        logger.trace( "getResult : {}", executionResult );
        return executionResult;
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Closes this session.  Flushes any queued inserts
     * prior to close...
     */
    public void close() {
    	//Only close once.
        if ( closed.get() ) {
            return;
        }
        // Queued inserts go out before any connection is closed. This runs outside the lock
        // because flushInsertQueue synchronizes itself.
        flushInsertQueue();
        // we want to send the session closed message even if in an error condition (otherwise, no end to sessionCount)
        try{
	        synchronized( this ) {
	            // Re-checked under the lock, so only one concurrent caller runs the close steps.
	            // The unlocked check above is only a fast path.
	            if ( closed.get() ) {
	                return;
	            }
	
	            if ( logger.isTraceEnabled() ) {
	                logger.trace( "closing session {}",toString() );
	            }
                closeConnections( false );
                unsetSharedDbSessions();
                // Pending events are discarded, so none are processed after close.
                sessionEventQueue.clear();
	            // The flag is set last, after connections are closed and shared databases
	            // released. A failure in those steps leaves the session open.
	            closed.set( true );
	        }
        }
        finally {
            // Because this is in a finally block, the CLOSE event reaches the session manager even
            // when closing connections throws.
            sessionManager.sendSessionEvent( new SessionEvent( getId(), SessionEvent.Type.CLOSE, SessionEvent.Resource.SESSION, Integer.toString( id ) ));
        }
        try{
	        if(sessionMaintenanceThread != null){
	            // Waits up to 1000 ms for the loop to notice the closed flag. A flush interval
	            // longer than that ends in an interrupt instead.
	            sessionMaintenanceThread.join(1000);
	            if(sessionMaintenanceThread.isAlive()){
	                logger.debug( MessageFormat.format( "Shutting down thread {0}.", sessionMaintenanceThread.getName() ));
	                sessionMaintenanceThread.interrupt();
	            }
	        }
        } catch ( final InterruptedException e ) {
            //noop.  We were interrupted waiting for the thread to exit.
        }
    }

    private void unsetSharedDbSessions() {
        for ( final DB db: dbCache.values() ) {
            if ( db instanceof SharedDB ) {
                ( (SharedDB) db ).unsetSession();
            }
        }

        if ( lastDB instanceof SharedDB ) {
            ( (SharedDB) lastDB ).unsetSession();
        }
    }

    /**
     * Closes this session immediately, forcing its connections closed
     * without flushing the insert queue.
     */
    public void closeNow() {
        // Follows the same sequence as close, but does not flush queued inserts or clear the event
        // queue.
        if ( closed.get() ) {
            return;
        }
        try{
	        synchronized( this ) {
	            if ( closed.get() ) {
	                return;
	            }
	
	            if ( logger.isTraceEnabled() ) {
	                logger.trace( "closing (now) session {}",toString() );
	            }
	
                // Passing true makes every database use closeNow instead of close.
                closeConnections( true );
                unsetSharedDbSessions();
	            closed.set( true );
	        }
        }
        finally {
            sessionManager.sendSessionEvent( new SessionEvent( getId(), SessionEvent.Type.CLOSE, SessionEvent.Resource.SESSION, Integer.toString( id ) ));
        }
        try{
	        if(sessionMaintenanceThread != null){
	            sessionMaintenanceThread.join(1000);
	            if(sessionMaintenanceThread.isAlive()){
	                logger.debug( MessageFormat.format( "Shutting down thread {0}.", sessionMaintenanceThread.getName() ) );
	                sessionMaintenanceThread.interrupt();
	            }
	        }
        } catch (final InterruptedException e) {
            //noop.  We were interrupted waiting for the thread to exit.
        }
    }

    public synchronized void closeConnections( final boolean force ) {
        for ( final DB db: dbCache.values() ) {
			// Shared databases are bound to this session for the close and released afterwards.
			// Closed from another session's thread, that session's binding is set aside meanwhile.
			final Session other = setAsideSharedDbSession( db );
			if ( db instanceof SharedDB ) {
                ( (SharedDB) db ).setSession( this );
			}
            if( force ){
                db.closeNow();
            } else {
                db.close();
            }
			if ( db instanceof SharedDB ) {
                ( (SharedDB) db ).unsetSession();
			}
			restoreSharedDbSession( db, other );
        }

        // lastDB is closed as well, with the same binding around it.
        if ( lastDB != null ) {
			final Session other = setAsideSharedDbSession( lastDB );
			if ( lastDB instanceof SharedDB ) {
                ( (SharedDB) lastDB ).setSession( this );
			}
            if(force){
                lastDB.closeNow();
            } else {
                lastDB.close();
            }
			if ( lastDB instanceof SharedDB ) {
                ( (SharedDB) lastDB ).unsetSession();
			}
			restoreSharedDbSession( lastDB, other );
        }
    }

    private Session setAsideSharedDbSession( final DB db ) {
        final Session other = ( db instanceof AbstractSharedDB ) ? ( (AbstractSharedDB) db ).threadLocalSession.get() : null;
        if ( other == null || other == this ) {
            return null;
        }
        ( (AbstractSharedDB) db ).threadLocalSession.set( null );
        return other;
    }

    private static void restoreSharedDbSession( final DB db, final Session other ) {
        if ( other != null ) {
            ( (AbstractSharedDB) db ).threadLocalSession.set( other );
        }
    }

    public synchronized void removeDbFromCaches( final DB db ) {
        if ( lastDB != null && lastDB.getName().equals( db.getName() ) ) {
            lastDB = null;
        }
        dbCache.remove( db.getName() );
        // Stored authentication for this database is removed as well, so it must be added again
        // before use.
        authenticationInfos.remove( db.getName() );
        if ( db instanceof SharedDB ) {
            ( (SharedDB) db ).unsetSession();
        }
    }

    // *****************************************************
    // * Mongo DB compatibility methods
    // *****************************************************
    /**
     * Sets the WriteConcern for this session.
     *
     * @param concern
     *            the write concern to use
     */
    public void setWriteConcern( final WriteConcern concern ) {
        writeConcern = concern;
    }

    /**
     * Returns the WriteConcern for this session.
     *
     * @return
     *            the write concern of this session.
     */
    public WriteConcern getWriteConcern() {
        return writeConcern;
    }

    /**
     * Calls {@code fsync} on the server, flushing all pending writes to disk.
     * The parameter indicates whether the command should return immediately or not.
     *
     * @param async Whether the fsync should happen asynchronously
     */
    public CommandResult fsync( final boolean async ) {
        final DBObject cmd = new BasicDBObject( "fsync", Integer.valueOf( 1 ) );
        if ( async ) {
            cmd.put( "async", 1 );
        }
        return getDB( ADMIN_DATABASE_NAME ).command( cmd );
    }

    /**
     * Calls {@code fsync} on the server, with the option to lock the server and all write operations.
     *
     * @return command results
     */
    public CommandResult fsyncAndLock() {
        final DBObject cmd = new BasicDBObject( "fsync", Integer.valueOf( 1 ) );
        cmd.put( "lock", 1 );
        return getDB( ADMIN_DATABASE_NAME ).command( cmd );
    }

    /**
     * Unlocks the server, re-enabling writing.
     *
     * @return the server response
     */
    public DBObject unlock() {
        final DB db = getDB( ADMIN_DATABASE_NAME );
        final DBCollection col = db.getCollection( "$cmd.sys.unlock" );
        return col.findOne();
    }

    /**
     * Returns whether the {@code fsyncLock} is currently on.
     *
     * @return true if the {@code fsyncLock} is currently on
     */
    public boolean isLocked() {
        final DB db = getDB( ADMIN_DATABASE_NAME );
        final DBCollection col = db.getCollection( "$cmd.sys.inprog" );
        final BasicDBObject res = (BasicDBObject) col.findOne();
        // An absent field means unlocked, and only the value 1 counts as locked.
        if ( res.containsField( "fsyncLock" ) ) {
            return res.getInt( "fsyncLock" ) == 1;
        }
        return false;
    }

    /** Get this <tt>Session</tt>'s Maximum BSON Object Size in bytes (16MB by default).
     * @return The maximum object size
     */
    public int getMaxBsonObjectSize() {
        if ( sessionOptions instanceof ListenerOptions) {
            return ( (ListenerOptions) sessionOptions ).getMaxBsonObjectSize();
        }
        // 16777216 bytes is 16 * 1024 * 1024, the 16 MB default for non-listener sessions.
        return 16777216;
    }

    public int getMaxMessageSize() {
        if ( sessionOptions instanceof ListenerOptions ) {
            return ( (ListenerOptions) sessionOptions ).getMaxMessageSize();
        }
        // 48000000 is a decimal count, not a power of two; 48 * 1024 * 1024 would be 50331648.
        return 48000000;
    }

    public DBObject decode( final byte[] inputBSONBytes ) {
        return decode( inputBSONBytes, (DBCollection) null );
    }

    public DBObject decode( final byte[] inputBSONBytes, final DBCollection collection ) {
        DBObject dbObject = null;
        final DBDecoder decoder = Encoder.getDBDecoder();
        dbObject = decoder.decode( inputBSONBytes, collection );
        return dbObject;
    }

    /**
     * Encodes a BSONObject to a byte array.
     *
     * @param input
     *            object to encode
     * @return encoded object
     */
    public byte[] encode( BSONObject input ) {
        final DBEncoder encoder = Encoder.getDBEncoder();

        final PoolOutputBuffer buffer = getBufferFromPool();
        // Pooled buffers keep content from earlier use, so the buffer is reset before writing.
        buffer.reset();
        encoder.writeObject( buffer, input );
        // The bytes are taken out before the buffer goes back to the pool, where another caller
        // may reuse it.
        final byte[] encoded = buffer.toByteArray();
        returnBufferToPool( buffer );
        return encoded;
    }


    @Override
    public void handleSessionEvent( final SessionEvent sessionEvent ) {
        sessionEventQueue.add( sessionEvent );
        // The event is queued first so it is handled after any earlier asynchronous events.
        // Processing stops once this event has been handled.
        processSessionEventQueue(sessionEvent); //Now process the queue up to the 'recursive' event.
    }

    @Override
    public void handleSessionEventAsync( final SessionEvent sessionEvent ) {
        // Only queued. It is handled on a later processSessionEventQueue call, for example when a
        // synchronous event arrives.
        sessionEventQueue.add( sessionEvent );
        //now let the event be processed some time in the future.
    }

    //Process events entirely or only until the given recursive event.
    public void processSessionEventQueue(final SessionEvent returnAfter) {
        // Unsynchronized fast path. The queue is concurrent, so checking emptiness needs no lock.
        if(sessionEventQueue.isEmpty()){
            return;
        }
        synchronized ( this ) {
            final Iterator<SessionEvent> iterator = sessionEventQueue.iterator();
            SessionEvent queuedEvent = null;
            while(iterator.hasNext() && (queuedEvent == null || !queuedEvent.equals(returnAfter))){
                queuedEvent = iterator.next();
                iterator.remove();
                if ( queuedEvent.getType() == SessionEvent.Type.DROP ) {
                    if ( queuedEvent.getType() == SessionEvent.Type.DROP ) {
                        // A dropped database is removed from the db cache, the last-used slot and
                        // the stored authentication info.
                        if ( queuedEvent.getTarget() == SessionEvent.Resource.DB ) {
                            final String dbName = NamespaceUtils.extractDBName( queuedEvent.getTargetId() );
                            final DB db = getDbFromCache( dbName );
                            if ( db != null ) {
                                removeDbFromCaches( db );
                            }
                        } else if ( queuedEvent.getTarget() == SessionEvent.Resource.COLLECTION ) {
                            final String dbName = NamespaceUtils.extractDBName( queuedEvent.getTargetId() );
                            final DB db = getDbFromCache( dbName );
                            if ( db != null ) {
                                // A dropped collection is evicted only from the cached database's
                                // collection cache. The cast requires every cached DB to be an
                                // AbstractDB.
                                final String collectionName = NamespaceUtils.extractCollectionName( queuedEvent.getTargetId() );
                                ( (AbstractDB) db ).removeCollectionFromCache(collectionName);
                            }
                        }
                    }
                    continue;
                }

                if ( queuedEvent.getType() == SessionEvent.Type.DISCONNECT && queuedEvent.getTarget() == SessionEvent.Resource.SERVER ) {
                    final String dbUrl = queuedEvent.getTargetId();
                    boolean closedAllDbs = true;
                    final List<DB> closedDBs = new ArrayList<DB>();
                    for ( final DB db: dbCache.values() ) {
                        // Each cached database whose connection URL equals the event's target id
                        // is closed. Databases on other servers stay cached.
                        if ( db.getSessionOptions().getUrl().equals( dbUrl ) ) {
                            closedDBs.add( db );
                            db.close();
                        } else {
                            closedAllDbs |= false;
                        }
                    }
                    // Entries are removed only after the loop over dbCache.values(), since
                    // removing during that iteration would throw ConcurrentModificationException.
                    for ( final DB db: closedDBs ) {
                        dbCache.remove( db.getName() );
                        if ( db.equals( lastDB ) ) {
                            lastDB = null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized void updateServerStatus( final ServerStatus serverStatus ) {
        //Report the delta since the previous update
        if ( previousSessionStatus == null ) {
            // The first update reports the full counters, and later ones report only the change
            // since the previous snapshot. With a count of 10 and then 15, the server receives 10
            // and then 5.
            previousSessionStatus = sessionStatus.createCopy();
            serverStatus.add(sessionStatus);
        } else {
            final SessionStatus delta = sessionStatus.subtract( previousSessionStatus );
            serverStatus.add(delta);
            previousSessionStatus = sessionStatus.createCopy();
        }

    }

    @Override
    public void removeProvider( final ServerStatus serverStatus ) {
        serverStatus.removeServerStatusProvider(this);
    }

    // *****************************************************
    // * End Mongo DB compatibility methods
    // *****************************************************

    // *****************************************************
    // * BEGIN cursor maintenance methods
    // *****************************************************

    public Long nextCursorId() {
        // incrementAndGet starts at 1, so 0 is never issued as a cursor id.
        return cursorId.incrementAndGet();
    }

    public int getOpenedCursorCount() {
        return openedCursorCount.get();
    }

    public synchronized int getOpenCursorCount() {
        return cursors.size();
    }

    public int getTimedOutCursorCount() {
        return timedOutCursorCount.get();
    }

    public synchronized void addCursor( final QueryResultCursor cursor ) {
        // Counts every cursor ever added and is never decremented; getOpenCursorCount gives the
        // current number. A cursor with an existing id replaces the old entry.
        openedCursorCount.getAndIncrement();
        cursors.put( cursor.getCursorId(), cursor );
    }

    public synchronized QueryResultCursor getCurrentCursor() {
        // Returns the head of the access-ordered map, the least recently put cursor. With no open
        // cursors, next() throws NoSuchElementException.
        return cursors.values().iterator().next();
    }

    public synchronized QueryResultCursor getCursor( final long cursorId ) {
        for ( final QueryResultCursor cursor: cursors.values() ) {
            if ( cursor.getCursorId() == cursorId ) {
                return cursor;
            }
        }
        return null;
    }

    synchronized public Collection<QueryResultCursor> getCursors() {
        // A live read-only view backed by the map, not a copy. Later changes to the map show
        // through it.
        return Collections.unmodifiableCollection( cursors.values() );
    }

    synchronized public boolean removeCursor( final long cursorId ) {
        return cursors.remove( cursorId  ) != null;
    }

    synchronized public void closeExpiredCursors() {
        final HighFrequencySecond current = InternalClock.current();
        closeExpiredCursors( current );
    }

    synchronized private void closeExpiredCursors( final HighFrequencySecond current ) {
        // Ids are collected first and removed in a second pass, because removing from the map
        // while iterating values() would throw ConcurrentModificationException.
        final ArrayList<Long> cursorsIdsToClose = new ArrayList<Long>();

        for ( final QueryResultCursor cursor: cursors.values() ) {
            if ( cursor.isExpired(current) ) {
                cursorsIdsToClose.add( cursor.getCursorId() );
            }
        }

        for ( final long cursorId: cursorsIdsToClose ) {
            // removeCursor also synchronizes on this session. The lock is re-entrant, so calling
            // it while holding the lock is allowed.
            removeCursor( cursorId );
            timedOutCursorCount.getAndIncrement();
        }
    }

    public static ResponseWrapper processGetMore( final GetMoreRequest getMoreRequest ) {
        final Session session = getMoreRequest.getSession();
        session.getSessionStatus().operations.getmore.incrementAndGet();
        // Queued inserts are flushed first so the next batch of results reflects them.
        session.flushInsertQueue();

        ResponseWrapper response;

        final QueryResultCursor cursor = session.getCursor( getMoreRequest.getCursorId() );
        if ( cursor == null ) {
            final String message = MessageFormat.format( "Unable to find cursor {0}", getMoreRequest.getCursorId() );
            // A missing cursor yields an error response rather than a thrown exception.
            response = new ResponseWrapper( session.getResponseBuilder().get(), new NosqlException( message) );
        } else {
            final QueryRequest queryRequest = cursor.nextQueryRequest( getMoreRequest.getNumberToReturn() );
			session.getResponseBuilder().setCursor( cursor.getCursorId() );

			if (logger.isDebugEnabled())
				logger.debug("processGetMore:cursor {}", cursor.toString());

            response = getMoreRequest.getDB().getRequestHandler().processQuery( queryRequest );
        }

        // The thread's builder is reset after every getMore, whether or not the cursor was found.
        resetSession( getMoreRequest );
        return response;
    }

    public static ResponseWrapper processKillCursorsRequest( final KillCursorsRequest killCursorsRequest ) {
        final Session session = killCursorsRequest.getSession();
        session.getSessionStatus().operations.killcursors.incrementAndGet();
        session.flushInsertQueue();

        int killedCount = 0;
        final long[] cursorIds = killCursorsRequest.getCursorIds();
        for ( final long cursorId: cursorIds ) {
            // Only ids that were actually open are counted. Killing ids 5 and 9 when only 5 is
            // open reports n=1; unknown ids are ignored.
            if ( session.removeCursor( cursorId ) ) {
                killedCount++;
            }
        }

        session.getResponseBuilder().addObject( new BasicDBObject("n", Integer.valueOf( killedCount ) ) );
        final ResponseWrapper response = new ResponseWrapper( session.getResponseBuilder().get() );
        resetSession( killCursorsRequest );
        return response;
    }

    // *****************************************************
    // * END cursor maintenance methods
    // *****************************************************

    public static final void resetSession( final Request request ) {
        request.getSession().getResponseBuilder().reset();
    }

    synchronized public void updateLastUse() {
        lastUse = InternalClock.current();
    }

    synchronized public  HighFrequencySecond getLastUse() {
        return lastUse;
    }

    // *****************************************************
    // * object apis...
    // *****************************************************

    @Override
    public int hashCode() {
        // Depends only on id, matching equals. For example, id 7 gives 31 + 7 = 38.
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals( final Object obj ) {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        if ( getClass() != obj.getClass() ) {
            return false;
        }
        final Session other = (Session) obj;
        if ( id != other.id ) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return toString( false );
    }

    public String toString( final boolean verboseOutput ) {
        final StringBuilder builder = new StringBuilder();
        builder.append( "Session [id=" );
        builder.append( id );
        builder.append( ", remoteAddress=" );
        builder.append( remoteAddress );
        builder.append( ", remotePort=" );
        builder.append( remotePort );
        builder.append( ", closed=" );
        // Prints the AtomicBoolean's value, true or false.
        builder.append( closed );
        if ( verboseOutput ) {
            builder.append( ", lastDB=" );
            builder.append( lastDB );
            builder.append( ", dbCache=" );
            builder.append( StringUtils.unsynchronizedMapToString( dbCache ) );
        	builder.append( ", writeConcern=" );
            builder.append( writeConcern );
            builder.append( ", executionResult=" );
            builder.append( executionResult );
            builder.append( ", nonce=" );
            builder.append( nonce );
        }
        builder.append( "]" );
        return builder.toString();
    }



}
