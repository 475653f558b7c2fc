/*
 * Provides the shared plumbing for a database handle that subclasses turn into a working database.
 * The constructor reads the session's options to build this database's role catalog, account
 * manager, authentication and authorization objects, and keeps none of the session itself. Every
 * command overload ends in the four-argument command, which runs a find on the "$cmd" collection
 * and wraps the first document returned as a CommandResult; error helpers, eval and stats are thin
 * wrappers over it. Subclasses supply the session, logger, collection lookup and namespace checks,
 * while write concern falls back to the session's until one is set here.
 */
package com.ibm.nosql.client;

import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.request.RequestHandler;
import com.ibm.nosql.security.DBAccountManager;
import com.ibm.nosql.security.DBAuthentication;
import com.ibm.nosql.security.DBAuthenticationRegistry;
import com.ibm.nosql.security.DBAuthorization;
import com.ibm.nosql.security.mongo.AuthMongoDBAuthorization;
import com.ibm.nosql.security.mongo.DBRoleCatalog;
import com.ibm.nosql.security.mongo.MongoDBAccountManager;
import com.ibm.nosql.security.mongo.NoAuthMongoDBAuthorization;
import com.ibm.nosql.util.NamespaceUtils;
import com.ibm.nosql.util.ThreadStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Base abstract class for DBs
 */
public abstract class AbstractDB implements DB {

    /**
     * Entries handed to addDeadCursor, kept in call order in a plain list with no locking of its
     * own.
     */
    protected List<DeadCursor> deadCursors = new ArrayList<DeadCursor>();
    protected final String name;
    protected final DBManager dbManager;
    protected final SessionOptions sessionOptions;
    protected final RequestHandler requestHandler;
    protected final DBRoleCatalog roleCatalog;

    protected final Properties properties = new Properties();

    /**
     * Prefix built once so a namespace is one concatenation, e.g. database "app" and collection
     * "users" give "app.users".
     */
    protected final String namePlusDot;
    /**
     * Bit-vector holder built from the session's network options; addOption, setOptions and
     * resetOptions change it, and getOptions reads it.
     */
    protected final Bytes.OptionHolder networkOptions;
    /**
     * Stays null until setWriteConcern is called, and getWriteConcern uses null as the signal to
     * ask the session instead.
     */
    protected WriteConcern writeConcern;
    /**
     * Only stored and returned here, always under this object's lock.
     */
    protected int profilingLevel = 0;
    protected final boolean enableThreadStatistics;
    protected final boolean collectionCacheEnable;
    protected final HashMap<String, DBCollection> collectionCache = new HashMap<String, DBCollection>();
    /**
     * Cleared by close and closeNow and printed by toString.
     */
    protected DBCollection lastCollection = null;

    /**
     * Static, so one count is shared by every database instance in the JVM; logThreadStatistics
     * only reads it.
     */
    protected static final AtomicInteger threadsWaitingOnGetCollection = new AtomicInteger();
    /**
     * Each thread gets its own ThreadStatistics, created the first time that thread calls get.
     */
    protected static final ThreadLocal<ThreadStatistics> threadStatistics = new ThreadLocal<ThreadStatistics>() {
        protected ThreadStatistics initialValue() {
            return new ThreadStatistics();
        }
    };

    protected final DBAccountManager accountManager;
    protected final DBAuthentication dbAuthentication;
    protected final DBAuthorization dbAuthorization;

    /**
     * Logs at debug level the shared waiter count, then the calling thread's name, id and
     * statistics; the first message is concatenated before the logger checks its level.
     */
    protected void logThreadStatistics() {
        int waiters = threadsWaitingOnGetCollection.get();
        getLogger().debug("waiting threads: " + waiters);
        ThreadStatistics stats = threadStatistics.get();
        getLogger().debug("{} ({}) statistics: {}", Thread.currentThread().getName(), Thread.currentThread().getId(),
                        stats.toString());
    }


    /**
     * Authentication always comes from the registry using the options and name, while
     * authorization depends on whether the options enable authentication. The session is read only
     * for its options and network options here.
     */
    protected AbstractDB(String name, DBManager dbManager, RequestHandler requestHandler,
            Session session) {
        this.name = name;
        this.dbManager = dbManager;
        this.requestHandler = requestHandler;
        this.sessionOptions = session.getSessionOptions();
        this.roleCatalog = new DBRoleCatalog(name);
        this.accountManager = new MongoDBAccountManager(name);
        this.dbAuthentication = DBAuthenticationRegistry.newDBAuthentication(this.sessionOptions, name);
        if (session.getSessionOptions().isAuthenticationEnabled()) {
            this.dbAuthorization = new AuthMongoDBAuthorization(name);
        }
        else {
            this.dbAuthorization = new NoAuthMongoDBAuthorization();
        }
        this.namePlusDot = name + ".";
        this.networkOptions = new Bytes.OptionHolder(session.getNetworkOptions());
        this.collectionCacheEnable = sessionOptions.isCollectionCacheEnabled();
        this.enableThreadStatistics = sessionOptions.isThreadStatisticsEnabled();
    }

    /**
     * Declared for subclasses; nothing in this class calls it.
     */
    protected abstract void verifyUniqueness(Session session);

    @Override
    public DBManager getDBManager() {
        return dbManager;
    }

    @Override
    public DBAccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public DBAuthentication getDBAuthentication() {
        return dbAuthentication;
    }

    @Override
    public DBAuthorization getDBAuthorization() {
        return dbAuthorization;
    }

    @Override
    public RequestHandler getRequestHandler() {
        return requestHandler;
    }

    @Override
    public DBRoleCatalog getRoleCatalog() {
        return roleCatalog;
    }

    protected abstract Logger getLogger();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SessionOptions getSessionOptions() {
        return sessionOptions;
    }

    /**
     * Sends {"dbstats": true} through the string form of command.
     */
    @Override
    public CommandResult getStats() {
        return command("dbstats");
    }

    /**
     * Only drops the cached collection reference; subclasses extend this to release more.
     */
    @Override
    public void close() {
        lastCollection = null;
    }

    @Override
    public void closeNow() {
        lastCollection = null;
    }

    /**
     * Builds "name.collection" and asks doesNamespaceExist directly, without listing collections
     * as collectionExists does; synchronized on this database.
     */
    @Override
    public synchronized boolean doesCollectionExist(String collectionName) {
        String namespace = namePlusDot + collectionName;
        return doesNamespaceExist(namespace);
    }

    /**
     * Null or empty names return false without any lookup. Otherwise every collection name is
     * fetched and compared ignoring case, so "Users" matches an existing "users".
     */
    @Override
    public boolean collectionExists(String collectionName) {
        if (collectionName == null || "".equals(collectionName)) {
            return false;
        }
        final Set<String> collections = getCollectionNames();
        if (collections.isEmpty()) {
            return false;
        }
        for (final String collection : collections) {
            if (collectionName.equalsIgnoreCase(collection)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the collection specified implementation
     *
     * @param collectionName name of collection to return
     * @return collection
     */
    protected abstract DBCollection doGetCollection( String collectionName );

    /**
     * With null options no create command is sent and the plain handle is returned. Otherwise the
     * options are merged into {"create": name} and any command error is thrown before the handle
     * is fetched.
     */
    @Override
    public synchronized DBCollection createCollection(String collectionName, DBObject options) {
        if ( options != null ){
            DBObject createCmd = new BasicDBObject( "create" , collectionName );
            createCmd.putAll( options );

            CommandResult result = command( createCmd );
            result.throwOnError();
        }

        return getCollection( collectionName );
    }

    /**
     * The DROP event goes out to session listeners before the manager drops the database, so
     * listeners hear of it while it still exists.
     */
    @Override
    public void dropDatabase() {
        Session session = getSession();

        SessionEvent dropDatabaseEvent = new SessionEvent(session.getId(), SessionEvent.Type.DROP, SessionEvent.Resource.DB, getName());
        SessionManager.getInstance().sendSessionEvent(dropDatabaseEvent, session);

        getDBManager().dropDB(this);

    }

    /**
     * Walks the dotted name left to right: "a.b.c" becomes
     * getCollection("a").getCollection("b").getCollection("c"). A name with no dot goes straight
     * to getCollection, and "a..b" yields an empty-named middle step.
     */
    @Override
    public DBCollection getCollectionFromString(String s) {
        DBNamespace collection = null;
        int idx = s.indexOf(".");
        while (idx >= 0) {
            String b = s.substring(0, idx);
            s = s.substring(idx + 1);
            if (collection == null) {
                collection = getCollection(b);
            } else {
                collection = collection.getCollection(b);
            }
            idx = s.indexOf(".");
        }

        if (collection != null) {
            return collection.getCollection(s);
        }

        return getCollection(s);
    }

    /**
     * NamespaceUtils splits the identifier into its parent namespace, used as the collection name,
     * and the index name within that collection.
     */
    @Override
    public DBIndex getIndex(String identifier) {
        final String collectionName = NamespaceUtils.extractParentNamespace(identifier);
        final String indexName = NamespaceUtils.extractIndexNameFromIdentifier(identifier);
        final DBCollection collection = getCollection(collectionName);
        return collection.getIndex(indexName);
    }


    /**
     * Uses option bits 0 and falls through to the default-encoder overload.
     */
    public CommandResult command(final DBObject cmd) {
        return command(cmd, 0);
    }

    public CommandResult command(final DBObject cmd, final DBEncoder encoder) {
        return command(cmd, 0, encoder);
    }

    /**
     * A fresh default encoder is created on every call.
     */
    public CommandResult command(final DBObject cmd, final int options) {
        return command(cmd, options, DefaultDBEncoder.FACTORY.create());
    }

    /**
     * Only the first document returned counts, and it is copied into a new CommandResult. The
     * server address is attached only when the iterator is a DBResult, and null is returned when
     * the find yields nothing.
     */
    public CommandResult command(DBObject cmd, int options, DBEncoder encoder) {
        final Iterator<DBObject> i = getCollection("$cmd")
                .__find(cmd, new BasicDBObject(), 0, -1, 0, options, DefaultDBDecoder.FACTORY.create(), encoder);
        if (i != null && i.hasNext()) {
            DBObject res = i.next();
            ServerAddress sa = (i instanceof DBResult ? ((DBResult) i).getServerAddress() : null);
            CommandResult cr = new CommandResult(sa);
            cr.putAll(res);
            return cr;
        }
        return null;
    }

    /**
     * Turns a bare command name into {name: true}, e.g. "dbstats" becomes {"dbstats": true}.
     */
    public CommandResult command(final String cmd) {
        return command(new BasicDBObject(cmd, Boolean.TRUE));
    }

    public CommandResult command(final String cmd, final int options) {
        return command(new BasicDBObject(cmd, Boolean.TRUE), options);
    }

    /**
     * Sends {"$eval": code, "args": args} as one command document.
     */
    public CommandResult doEval(final String code, final Object... args) {
        return command(BasicDBObjectBuilder.start().add("$eval", code).add("args", args).get());
    }

    /**
     * Throws through throwOnError when the command reports an error; otherwise returns the
     * "retval" field of the result.
     */
    public Object eval(final String code, final Object... args) {
        final CommandResult res = doEval(code, args);
        res.throwOnError();
        return res.get("retval");
    }

    /**
     * NoOp
     *
     * @return null
     */
    public WriteResult startBatch() {
        return null;
    }

    /**
     * NoOp
     *
     * @return null
     */
    public WriteResult endBatch() {
        return null;
    }


    /**
     * Sends {"getlasterror": 1}.
     */
    public CommandResult getLastError() {
        return command(new BasicDBObject("getlasterror", 1));
    }

    public CommandResult getLastError(final WriteConcern concern) {
        return command(concern.getCommand());
    }

    /**
     * Builds a temporary WriteConcern from the three values only to obtain its command document.
     */
    public CommandResult getLastError(final int w, final int wtimeout, final boolean fsync) {
        return command(new WriteConcern(w, wtimeout, fsync).getCommand());
    }

    public CommandResult getPreviousError() {
        return command(new BasicDBObject("getpreverror", 1));
    }

    public void resetError() {
        command(new BasicDBObject("reseterror", 1));
    }

    /**
     * Forces an error.
     *
     */
    public void forceError() {
        command(new BasicDBObject("forceerror", 1));
    }

    /**
     * Sets the default write concern for this database.
     *
     * @param concern {@link WriteConcern} to use
     */
    public void setWriteConcern(final WriteConcern concern) {
        // Rejecting null means that once a concern is set, getWriteConcern never again falls back
        // to the session.
        if ( concern == null )
            throw new IllegalArgumentException();
        writeConcern = concern;
    }

    /**
     * Gets the default write concern
     *
     * @return the default write concern
     */
    public WriteConcern getWriteConcern() {
        // The session is asked on every call until a concern is set here, so changes to the
        // session's concern show through until then.
        if (writeConcern != null){
            return writeConcern;
        }

        return getSession().getWriteConcern();
    }

    /**
     * Add the option to those already set for the database
     *
     * @param option bits to add to current options
     */
    public void addOption(final int option) {
        networkOptions.add(option);
    }

    /**
     * Sets the value of the options for the database to the bit vector supplied, overwriting any previous values.
     *
     * @param options new value for the options
     */
    public void setOptions(final int options) {
        networkOptions.set(options);
    }

    /**
     * Resets the options for the database to the default.
     */
    public void resetOptions() {
        networkOptions.reset();
    }

    /**
     * Gets the currently-set options for the database.
     *
     * @return a bit vector of options
     */
    public int getOptions() {
        return networkOptions.get();
    }

    /**
     * Gets the network options for this DB
     *
     * @return the network options for this DB
     */
    public Bytes.OptionHolder getNetworkOptions() {
        return networkOptions;
    }

    /**
     * @return current profiling level
     */
    public synchronized int getProfilingLevel() {
        return profilingLevel;
    }

    /**
     * @param profilingLevel new profiling level
     * @return old profiling level
     */
    public synchronized int setProfilingLevel(final int profilingLevel) {
        // Synchronized methods are reentrant, so calling the getter while holding the lock is
        // fine; e.g. level 0 set to 2 returns 0.
        final int previous = getProfilingLevel();
        this.profilingLevel = profilingLevel;
        return previous;
    }

    /**
     * Returns null for a key never set.
     */
    public String getProperty( String key ){
        return properties.getProperty(key);
    }

    public String setProperty( String key , String value ){
        // Returns the previous value for the key, or null if there was none.
        return (String) properties.setProperty( key , value );
    }

    /**
     * Returns the DB with the given name for the current session.
     *
     * @param name name of the DB
     * @return DB object with the given name
     *
     */
    public DB getSisterDB( String name ) {
        // The sister database is looked up with this database's current session.
        return getDBManager().getDB( getSession() , name );
    }

    /**
     * Does nothing in this implementation.
     *
     * @param cursors list of cursors
     */
    public void killCursors(final ServerAddress server, final List<Long> cursors) {
        // no op
    }

    /**
     * Adds a DeadCursor entry.
     */
    public void addDeadCursor( DeadCursor deadCursor ){
        deadCursors.add( deadCursor );
    }

    /**
     * Uses only sessionOptions and name, the same fields equals compares, so equal objects hash
     * alike; e.g. both null gives 31 * (31 * 1 + 0) + 0 = 961.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((sessionOptions == null) ? 0 : sessionOptions.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so two different subclasses with the same name and options are never
        // equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractDB other = (AbstractDB) obj;
        if (sessionOptions == null) {
            if (other.sessionOptions != null) {
                return false;
            }
        } else if (!sessionOptions.equals(other.sessionOptions)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AbstractDB [name=");
        builder.append(name);
        builder.append(", lastCollection=");
        builder.append(lastCollection);
        builder.append(", sessionOptions=");
        builder.append(sessionOptions);
        builder.append("]");
        return builder.toString();
    }

}
