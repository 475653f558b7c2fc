/*
 * Declares the full contract of a named database handle: its security objects, session and
 * options, collection and namespace lookup, command execution, error queries, write concern,
 * option bits, profiling, properties and size estimates. The abstract base implements most of it
 * by routing every command through one find on the "$cmd" collection and leaves the session,
 * collection lookup and size methods to subclasses.
 */
package com.ibm.nosql.client;

import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolStatistics;
import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.request.RequestHandler;
import com.ibm.nosql.security.DBAccountManager;
import com.ibm.nosql.security.DBAuthentication;
import com.ibm.nosql.security.DBAuthorization;
import com.ibm.nosql.security.mongo.DBRoleCatalog;

import java.util.List;
import java.util.Set;

public interface DB {

    DBAccountManager getAccountManager();

    DBAuthentication getDBAuthentication();

    DBAuthorization getDBAuthorization();

    RequestHandler getRequestHandler();

    DBManager getDBManager();

    DBRoleCatalog getRoleCatalog();

    String getName();

    String getLocale();

    Session getSession();

    SessionOptions getSessionOptions();

    ConnectionPoolStatistics getConnectionPoolStatistics();

    void close();

    void closeNow();

    void dropDatabase();
    
    DB getSisterDB(String name);

    boolean dropCollection(DBCollection collection);

    /**
     * Takes a full namespace, while doesCollectionExist takes a bare collection name and prefixes
     * the database name.
     */
    boolean doesNamespaceExist(String namespace);

    DBNamespace getNamespace(String name);

    boolean doesCollectionExist(String collectionName);

    /**
     * In the abstract base this compares names ignoring case, unlike doesCollectionExist.
     */
    boolean collectionExists(String collectionName);

    DBCollection getCollection(String collectionName);

    DBCollection createCollection(String collectionName, DBObject options);
    
    DBCollection getCollectionFromString(String namespace);

    Set<String> getCollectionNames();
    
    Set<String> getCollectionNames( DBObject filter );
    
    /**
     * In the abstract base every command overload ends in the four-argument form below.
     */
    CommandResult command(final DBObject cmd);

    CommandResult command(final DBObject cmd, final DBEncoder encoder);
    
    @Deprecated
    CommandResult command(final DBObject cmd, final int options);

    CommandResult command(final DBObject cmd, final int options, final DBEncoder encoder);
    
    CommandResult command(final String cmd);
    
    @Deprecated
    CommandResult command(final String cmd, final int options);

    DBIndex getIndex(String indexName);
    
    CommandResult getLastError();

    CommandResult getLastError(final WriteConcern concern);

    CommandResult getLastError(final int w, final int wtimeout, final boolean fsync);

    CommandResult getPreviousError();

    void resetError();

    void forceError();

    /**
     * The abstract base rejects null with IllegalArgumentException.
     */
    void setWriteConcern(final WriteConcern concern);

    WriteConcern getWriteConcern();

    void addOption(final int option);

    void setOptions(final int options);

    void resetOptions();

    int getOptions();

    CommandResult doEval(final String code, final Object... args);
    
    Object eval(final String code, final Object... args);
    
    CommandResult getStats();
    
    int getProfilingLevel();

    int setProfilingLevel(final int profilingLevel);
    
    String getProperty( String key );
    
    String setProperty( String key , String value );
    
    Bytes.OptionHolder getNetworkOptions();

    /**
     * The abstract base does nothing here.
     */
    void killCursors(ServerAddress server, List<Long> cursors);

    void addDeadCursor( DeadCursor deadCursor );
    
    ByteValue computeSize();
    
    ByteValue computeSizePerDatabaseSpaces();

    ByteValue estimateSize();
    
    ByteValue estimateSize(long estimateLimit, boolean approximate);

    void removeCollectionFromCache(String collectionName);
}
