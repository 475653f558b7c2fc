package com.ibm.nosql.json.api;

import com.ibm.nosql.json.conpool.ConnectionPool;
import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.internal.StaticProfileConstants;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.resources.Messages;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * An instance of this class represents a JSON application connection to a database.
 * It provides static methods to create new instances of the API classes such as DB or 
 * to retrieve existing instances.
 */
public class NoSQLClient
{
    /**
     * Pool and cache settings are parsed once at class load; a missing or non-numeric property
     * makes class initialisation fail.
     */
    private static Logger logger__ = Log.getLogger();
    
    /**
     * Connection pool size.
     */
    private static int connPoolSize__ = Integer.parseInt( NoSQLProperties.getProperty( "nosql.connPoolSize" ) );
    
    /**
     * The timeout period in case the connection pool resource is exhausted
     */
    private static int connPoolTimeout__ = Integer.parseInt( NoSQLProperties.getProperty( "nosql.connPoolTimeout" ) );
    
    /**
     * The number of cached statements
     */
    private static int statementCacheSize__ = Integer.parseInt( NoSQLProperties.getProperty( "nosql.statementCacheSize" ) );
  
    /**
     * Should cached DB objects use the use the current schema?
     */
    public static boolean cacheWithSchema = Boolean.parseBoolean( NoSQLProperties.getProperty("nosql.cacheWithSchema") );
    
    /**
     * For a connection that is a single connection (as opposed to a connection pool) we may have to issue the SET
     * current schema statement again after connection cloning.  We remember the most recently issued schema with this variable.
     */
    public static String latestSchema = DB.DEFAULT_SCHEMA;
    
    // Cache of DB objects that are either created using local JDBC connections or connection pools.
    // The values of this map point to a 'prototype' copy of the DB object. Another instance of DB which is 
    // a clone of the original is returned. 
    
    // Since we clone DB objects each time they are obtained (for reuse), we setup a shutdown handler that 
	// closes all the DataSources in this Map.
    static Hashtable<Object, DB> dbCache__ = new Hashtable<Object, DB>();
    /**
     * Cached prototype DB objects own the pools and DataSources, so they are shut down when the
     * JVM exits.
     */
    static
    {
        Runtime.getRuntime().addShutdownHook(new Thread() 
            {
                public void run()
                {
                    try
                    {
                        Enumeration<DB> elem = dbCache__.elements();
                        
                        // Each DB is shut down in its own try so that one failure does not skip
                        // the rest.
                        while (elem.hasMoreElements())
                        {
                            try
                            {
                                DB db = elem.nextElement();
                                db.shutdown();
                            }
                            catch (Throwable t)
                            {
                                Debug.out.println("Error in shutdown hook: " + t.getMessage());
                                t.printStackTrace(Debug.out);                                
                            }
                        }
                    }
                    catch (Throwable t) {}
                }
            });  
    }
    
    // Can't instantiate directly.  Use factory method below.
	private NoSQLClient()
	{
		
	}
	
	/**
	 * Returns a {@link DB} object using a DataSource.  This DataSource is to be obtained by the caller using WAS/Liberty 
	 * resource mechanisms.  
	 * 
	 * <p>Note that the DB object returned by this method can be safely used by multiple threads, however it is <i>not</i>
	 * safe to re-use the same DB object for querying documents.  Each thread needs to get it's own DB object instance by
	 * calling this method each time it needs to the obtain the DB object.</p>  
	 * 
	 *
	 * @param  ds          The DataSource object used to get database connections
	 * 
	 * @return             {@link DB} object, which represents an authenticated connection to the specified database.
	 */
	public static DB getDB( DataSource ds )
	{
	    if ( logger__.isLoggable( Level.FINER ) )
	        NoSQLLogger.enter( logger__, NoSQLClient.class, "getDB", ds );
	     
	    return getDB( ds, null );
	}
	
	/**
     * Returns a {@link DB} object using a DataSource.  This DataSource is to be obtained by the caller using WAS/Liberty 
     * resource mechanisms.  
     * 
     * <p>Note that the DB object returned by this method can be safely used by multiple threads, however it is <i>not</i>
     * safe to re-use the same DB object for querying documents.  Each thread needs to get it's own DB object instance by
     * calling this method each time it needs to the obtain the DB object.</p>  
     * 
     *
     * @param  ds          The DataSource object used to get database connections
     * 
     * @return             {@link DB} object, which represents an authenticated connection to the specified database.
     */
    public static DB getDB( DataSource ds, String schema )
    {
        if ( logger__.isLoggable( Level.FINER ) )
            NoSQLLogger.enter( logger__, NoSQLClient.class, "getDB", new Object[] { ds, schema } );
                            
        // latestSchema is static and shared across threads and calls, so this changes the default
        // schema for later getDB calls that give none.
        String keySchema = null;
        if ( schema != null && schema.length() > 0  )
            latestSchema = keySchema = schema.trim().toUpperCase();
     
        // If a schema is specified we essentially create a DataSource specific to that schema.
        // We create a key based on the DataSource object and the schema
        Object key;
        // The key uses the normalised schema, so schema names differing only in case or
        // surrounding spaces share one entry.
        if ( schema != null && schema.length() > 0 )
            key = ds + ";" + keySchema.toLowerCase();
        else
            key = ds;
        
        DB db;
        // Look-up and insert must be atomic so two threads do not create two prototypes for the
        // same key.
        synchronized( dbCache__ )
        {
            // Create an entry in the cache if one does not exist
            DB db1;
            if ( ( db1 = dbCache__.get( key ) ) == null )
            {
                db1 = new DB( ds, schema );
                dbCache__.put( key, db1 );
            }
                
            // Return a fresh copy of the DB object to the caller
            db1 = db1.cloneDB();
            db = db1;
        }
        
        return db;
    }
    
    
    /**
     * Returns a {@link DB} object using a Connection.  The Connection should have been obtained using WAS/Liberty resource mechanisms.  
     * 
     * <p>Note that the DB object returned by this method can be safely used by multiple threads, however it is <i>not</i>
     * safe to re-use the same DB object for querying documents.  Each thread needs to get it's own DB object instance by
     * calling this method each time it needs to the obtain the DB object.</p>  
     * 
     *
     * @param  con         The connection object to be used.
     * 
     * @return             {@link DB} object, which represents an authenticated connection to the specified database.
     */
	public static DB getDB( Connection con, String schemaName )
	{
	    if ( logger__.isLoggable( Level.FINER ) )
            NoSQLLogger.enter( logger__, NoSQLClient.class, "getDB", new Object[] { con, schemaName } );
	    
		String key = getCacheKey( con, schemaName );
		
		// Keep the global latest defined schema reference.  This could be used to create a DB instance for
		// subsequent connection
		latestSchema = schemaName;
		
		// Look in the cache for a DB instance pertaining to the key.  If none is found then save this DB
		// instance into the cache.  In either case we return a fresh 'copy' that is guaranteed to not
		// be in the cache
		DB db;
        synchronized( dbCache__ )
        {
    		DB cacheDB;
    		// Keys are lower-cased on both get and put, so the URL and user match
    		// case-insensitively.
    		if ( ( cacheDB = dbCache__.get( key.toLowerCase() ) ) == null )
    		{
    			cacheDB = new DB( con, schemaName );
    			dbCache__.put( key.toLowerCase(), cacheDB );
    		}
    			
    		// Return a fresh copy of the DB object to the caller
    		cacheDB = cacheDB.cloneDB();
    		// The clone is bound to the caller's own connection, not to the one the prototype was
    		// built with.
    		cacheDB.setConnection( con );
            db = cacheDB;
        }
            
		return db;
	}
	
	/**
     * Returns a {@link DB} object using a Connection.  The Connection should have been obtained using WAS/Liberty resource mechanisms.  
     * 
     * <p>Note that the DB object returned by this method can be safely used by multiple threads, however it is <i>not</i>
     * safe to re-use the same DB object for querying documents.  Each thread needs to get it's own DB object instance by
     * calling this method each time it needs to the obtain the DB object.</p>  
     * 
     *
     * @param  con         The connection object to be used.
     * 
     * @return             {@link DB} object, which represents an authenticated connection to the specified database.
     */
	public static DB getDB( Connection con )
	{
	    if ( logger__.isLoggable( Level.FINER ) )
            NoSQLLogger.enter( logger__, NoSQLClient.class, "getDB", con );
	    
		// Cache this DB instance based on connection and user info
	    String key = getCacheKey( con );
		
		// Look in the cache for a DB instance pertaining to the key.  If none is found then save this DB
		// instance into the cache.  In either case we return a fresh 'copy' that is guaranteed to not
		// be in the cache
        DB db;
        synchronized( dbCache__ )
        {
    		DB cacheDB;
    		if ( ( cacheDB = dbCache__.get( key.toLowerCase() ) ) == null )
    		{
    			// A new entry takes whatever schema was last recorded globally, which may come
    			// from an unrelated earlier call.
    			cacheDB = new DB( con, latestSchema );
    			dbCache__.put( key.toLowerCase(), cacheDB );
    		}
    			
    		// Return a fresh copy of the DB object to the caller
    		db = cacheDB.cloneDB();
    		db.setConnection( con );
       
        }
            
		return db;
	}
	
	/**
     * Returns a {@link DB} object capable of handling a connection pool of JDBC connection.
     * 
     * <p>Note that the DB object returned by this method can be safely used by multiple threads, however it is <i>not</i>
     * safe to re-use the same DB object for querying documents.  Each thread needs to get it's own DB object instance by
     * calling this method each time it needs to the obtain the DB object.</p>    
     * 
     * @param  jdbcURL  The [current] startup URL providing database location information.  
     * @param  user     User id.
     * @param  pass     password.
     * 
     * @return          {@link DB} object representing a connection pool.  In order to use; get DB.cloneDB() objects
     *                  and use within a thread.
     */
    public static DB getDB( String jdbcURL, String user, String pass )
    {
        // The trailing nulls and false select a plain, non-trusted pool with no second user.
        return getDB( jdbcURL, user, pass, (String)null, null, null, false );
    }

    public static DB getTrustedDB( String jdbcURL, String user, String pass, String runAs )
    {
        // The runAs user goes into the user2 slot with a null password; trustedDB gives it a
        // separate cache key.
        return getDB( jdbcURL, user, pass, null, runAs, null, true );
    }
	
    /**
     * Returns a {@link DB} object capable of handling a connection pool of JDBC connection.
     * 
     * <p>Note that the DB object returned by this method can be safely used by multiple threads, however it is <i>not</i>
     * safe to re-use the same DB object for querying documents.  Each thread needs to get it's own DB object instance by
     * calling this method each time it needs to the obtain the DB object.</p>    
     * 
     * @param  jdbcURL  The [current] startup URL providing database location information.  
     * @param  user     User id.
     * @param  pass     password.
     * @param  schema   Specify initial schema
     * 
     * @return          {@link DB} object representing a connection pool.  In order to use; get DB.cloneDB() objects
     *                  and use within a thread.
     */
    public static DB getDB( String jdbcURL, String user, String pass, String schema )
    {
        return getDB( jdbcURL, user, pass, schema, null, null, false );
    }

    public static DB getTrustedDB( String jdbcURL, String user, String pass, String schema, String runAs )
    {
        return getDB( jdbcURL, user, pass, schema, runAs, null, true );
    }
    
    /**
     * Returns a {@link DB} object capable of handling a connection pool of JDBC connection.
     * 
     * <p>Note that the DB object returned by this method can be safely used by multiple threads, however it is <i>not</i>
     * safe to re-use the same DB object for querying documents.  Each thread needs to get it's own DB object instance by
     * calling this method each time it needs to the obtain the DB object.</p>    
     * 
     * @param  jdbcURL  The [current] startup URL providing database location information.  
     * @param  user     User id.
     * @param  pass     password.
     * @param  schema   Specify initial schema
     * 
     * @return          {@link DB} object representing a connection pool.  In order to use; get DB.cloneDB() objects
     *                  and use within a thread.
     */
    private static DB getDB( String jdbcURL, String user, String pass, String schema, String user2, String pass2, boolean trustedDB )
    {
        if ( logger__.isLoggable( Level.FINER ) )
            NoSQLLogger.enter( logger__, NoSQLClient.class, "getDB", new Object[] { StaticProfileConstants.maskJdbcURLPasswords(jdbcURL), user, schema } );
        
        try
        {
            // Look in the cache for a DB instance.  If none is found then save this DB
            // instance into the cache.  In either case we return a fresh 'copy' that is guaranteed to not
            // be in the cache
            String cacheKey = "conpool" + ";" + jdbcURL + ";" + user;
            
            // Trusted and plain pools for the same URL and user must not share a cache entry.
            if ( trustedDB )
                cacheKey += "@TCX@";
            
            // Turn on schema sensitive caching if configured OR if defined explicitly in this method call.  Also, make sure that the latest
            // previously defined schema is set on the DB cache key
            String dbSchema = latestSchema;
            if ( schema != null && schema.length() > 0  )
                latestSchema = dbSchema = schema.trim().toUpperCase();
            else if ( dbSchema == null || dbSchema.length() == 0 )
                latestSchema = dbSchema = DB.DEFAULT_SCHEMA;
            
            // Note dbSchema could still be null if no schema has ever been specified.  Caution when appending to the cacheKey
            if ( dbSchema != null && dbSchema.length() > 0 )
                cacheKey += ";" + dbSchema;
            
            DB db;
            synchronized( dbCache__ )
            {
                DB prototypeDB;
                if ( ( prototypeDB = dbCache__.get( cacheKey.toLowerCase() ) ) == null )
                {
                    // Append maxStatements parm to the JDBC URL if it doesn't already have it
                    if(jdbcURL.indexOf("maxStatements") == -1)
                    {
	                    if(jdbcURL.endsWith(";"))
	                    	jdbcURL += "maxStatements=" + statementCacheSize__+";";
	                    else
	                    	jdbcURL += ":maxStatements=" + statementCacheSize__+";";
                    }
                    
                    // Create a connection pool.
                    // Note: we're currently only supporting JCC DB2 driver.
                    DataSource ds = new ConnectionPool( "com.ibm.db2.jcc.DB2Driver", jdbcURL, user, pass, connPoolSize__, connPoolTimeout__ );
                    // One pool is created per distinct key and lives as long as the cache, until
                    // the shutdown hook runs.
                    prototypeDB = new DB(ds, dbSchema, user2, pass2);
                    dbCache__.put( cacheKey.toLowerCase(), prototypeDB );
                    
                    Debug.out.println( "Created and cached DB object for " + StaticProfileConstants.maskJdbcURLPasswords(jdbcURL) + ";" + user + ";" + dbSchema );
                }
                    
                // Return a fresh copy of the DB object to the caller
                prototypeDB = prototypeDB.cloneDB();
                // Per-call credentials override the prototype's on the clone only.
                if ( user2 != null ) {
                    prototypeDB.setUser2( user2 );
                    prototypeDB.setPass2( pass2 );
                }
                db = prototypeDB;
            }                
            return db;
        }
        catch( Exception ex )
        {
            NoSQLLogger.logThrowable( logger__, ex );
            // Exceptions are logged, and any that are not DBException are wrapped in one.
            if( ex instanceof DBException )
                throw (DBException) ex;
            
            throw new DBException( ex );
        }
     
    }
    
    
    /**
     * Returns a {@link DB} object capable of handling a connection pool of JDBC connection.
     * 
     * <p>Note that the DB object returned by this method can be safely used by multiple threads, however it is <i>not</i>
     * safe to re-use the same DB object for querying documents.  Each thread needs to get it's own DB object instance by
     * calling this method each time it needs to the obtain the DB object.</p>    
     * 
     * @param  jdbcURL  The [current] startup URL providing database location information.  
     *                  User id and password can be embedded as parms to the URL.
     * 
     * @return          {@link DB} object representing a connection pool.  In order to use; get DB.cloneDB() objects
     *                  and use within a thread.
     */
    public static DB getDB( String jdbcURL )
    {
        if ( logger__.isLoggable( Level.FINER ) )
            NoSQLLogger.enter( logger__, NoSQLClient.class, "getDB", StaticProfileConstants.maskJdbcURLPasswords(jdbcURL) );
        
        return getDB( jdbcURL, null, null );
    }
    
    /**
     * Returns a {@link DB} object capable of handling a connection pool of JDBC connection.
     * 
     * <p>Note that the DB object returned by this method can be safely used by multiple threads, however it is <i>not</i>
     * safe to re-use the same DB object for querying documents.  Each thread needs to get it's own DB object instance by
     * calling this method each time it needs to the obtain the DB object.</p>    
     * 
     * @param  jdbcURL  The [current] startup URL providing database location information. 
     * @param  schema   Specify initial schema 
     *                  User id and password can be embedded as parms to the URL.
     * 
     * @return          {@link DB} object representing a connection pool.  In order to use; get DB.cloneDB() objects
     *                  and use within a thread.
     */
    public static DB getDB( String jdbcURL, String schema )
    {
        if ( logger__.isLoggable( Level.FINER ) )
            NoSQLLogger.enter( logger__, NoSQLClient.class, "getDB", new Object[] { StaticProfileConstants.maskJdbcURLPasswords(jdbcURL), schema } );
        
        return getDB( jdbcURL, null, null, schema );
    }
	
	 /**
     * Get a list of (non-system schemas).  Basically terminology used for mongodb databases.
     * @param  db     DB instance
     * @return        a list of database "names" or non-system JSON datastore schemas
     * @throws DBException  
     */
	public static List<String> getDatabaseNames( DB db )
	{
	    if ( logger__.isLoggable( Level.FINER ) )
            NoSQLLogger.enter( logger__, NoSQLClient.class, "getDatabaseNames", db );
	    
	    // Check out a connection
		Connection con = db.ds_.getConnection(db.getUser2(), db.getPass2());
		
		try
		{
			return DBData.getAllSchemas( con );
		}
		catch( SQLException ex )
		{
		    NoSQLLogger.logThrowable( logger__, ex );
			throw new DBException( ex );
		}
		finally
		{
			DBData.close( con );
		} 
	}
    
    /**
     * Get a list extended information about the schemas
     * @param  db         DB instance     
     * @return            list of schema descriptions
     * @throws DBException  
     */
    public static List<DBObject> getDatabaseNamesEx( DB db )
    {
        if ( logger__.isLoggable( Level.FINER ) )
            NoSQLLogger.enter( logger__, NoSQLClient.class, "getDatabaseNamesEx", db );
        
        // Check out a connection 
        Connection con = db.ds_.getConnection(db.getUser2(), db.getPass2());
        
        try
        {
            List<DBObject> schemasEx = new ArrayList<DBObject>();
            
            List<String> schemas = DBData.getAllSchemas( con );
            
            // Populate each schema with more data
            for( String schema : schemas )
            {
                DBObject dbObj = new BasicDBObject();
                dbObj.put( "name", schema );
                
                // A schema is reported as empty exactly when its size is 0.
                long sizeOnDisk = DBData.getSchemaSize( db, con, schema );
                
                dbObj.put( "sizeOnDisk", sizeOnDisk );
                dbObj.put( "empty", sizeOnDisk == 0 );
                
                // Add to the result list
                schemasEx.add( dbObj );
            }

            return schemasEx;
        }
        catch( SQLException ex )
        {
            NoSQLLogger.logThrowable( logger__, ex );
            throw new DBException( ex );
        }
        finally
        {
            DBData.close( con );
        } 
    }
      
	 /**
     * Returns a List of all Collection objects in this database.  Basically terminology used for a mongodb collections.
     * A Collection is roughly equivalent to a SQL table 
     * @param  db     DB instance
     * @return        a list of Collection objects in this database
     * @throws DBException  
     */
	public static List<DBObject> getCollectionNames( DB db )
	{
	    if ( logger__.isLoggable( Level.FINER ) )
            NoSQLLogger.enter( logger__, NoSQLClient.class, "getTableNames", db );
	    
	    // Check out a connection
		Connection con = db.ds_.getConnection(db.getUser2(), db.getPass2());
		
		try
		{
			List<DBObject> collectionList = new ArrayList<DBObject>();
			
			Set<String> collections = DBData.getJSONTables( con, db.getName(), db );
			
			for( String collection : collections )
			{
				DBObject dbObj = new BasicDBObject();
				dbObj.put( "name", collection );
				
				collectionList.add( dbObj );
			}
			
			return collectionList;
		}
		catch( SQLException ex )
		{
		    NoSQLLogger.logThrowable( logger__, ex );
			throw new DBException( ex );
		}
		finally
		{
			DBData.close( con );
		} 
	}
	
	private static String getCacheKey( Connection con, String schema )
	{
		try
		{
			// Cache this DB instance based on connection and user info
			DatabaseMetaData md = con.getMetaData();
			String url = md.getURL();
			String user = md.getUserName();
			
			   // The schema is part of the key only when cacheWithSchema is on and the schema is
			   // non-empty.
			   if ( cacheWithSchema && schema != null && schema.length() > 0  )
	                return "singleconn" + ";" + url + ";" + user + ";" + schema;
			 
			return "singleconn" + ";" + url + ";" + user;
		}
		catch( SQLException ex )
		{
		    NoSQLLogger.logThrowable( logger__, ex );
			throw new DBException( ex );
		}
	}
	
	private static String getCacheKey( Connection con )
	{
		String schema = "";
		if ( cacheWithSchema )
		{
		    // Get current schema from connection
            try
            {
                // Returns the cached latestSchema when one is set, and queries the server only
                // when it is empty.
                schema = xgetCurrentSchema( con );  
            }
            catch( SQLException ex )
            {
                NoSQLLogger.logThrowable( logger__, ex );
                throw new DBException( ex );
            }
		}
			
		return getCacheKey( con, schema );
	}
	
	private static String xgetCurrentSchema( Connection con ) throws SQLException
	{
		if ( latestSchema != null && latestSchema.length() != 0 )
		    return latestSchema;
		
		PreparedStatement s = con.prepareStatement( "SELECT CURRENT SCHEMA FROM SYSIBM.SYSDUMMY1" );
		
	    // Get current schema from connection
        try
        {
    		ResultSet rs = s.executeQuery();
    		try
    		{
    			if ( rs.next() )
    			{
    				// The result is stored in the shared latestSchema, so later calls reuse it
    				// without querying again.
    				latestSchema = rs.getString( 1 ).trim().toUpperCase();
    				return latestSchema;
    			}
    			else
    			    throw new IllegalStateException( Messages.getText("TXT_0358") );
    		}
    		finally
    		{
    			rs.close();
    		}    	
        }
        finally
        {
            s.close(); 
        }
	}
}
