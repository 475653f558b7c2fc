/*
 * Binds one schema of JSON collections stored as tables to a data source and hands out cached
 * collection handles, index and statistics reports, batches, transactions and time travel over it.
 * All JDBC work borrows connections from ds_. A transaction on a pooled DB swaps ds_ for a pinned
 * single connection until commit or rollback puts the pool back. Collection handles are
 * soft-referenced in collections_ and get a cache provider looked up in metaData_, which the
 * constructors fill from index metadata and properties. A batch runs startBatch, then addBatch
 * once per statement, then endBatch or cancelBatch.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.cache.CacheProvider;
import com.ibm.nosql.json.conpool.SingleConnectionDataSource;
import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.MongoImport;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.util.AttributeAnnotations;
import com.ibm.nosql.json.util.ReadPreference;

import java.lang.ref.SoftReference;
import java.security.InvalidParameterException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Entry point over one schema of JSON collections stored as relational tables. It is bound either
 * to a single JDBC connection or to a DataSource. Transactions, autoCommit control and direct time
 * travel work only in single-connection mode. Cloneable so cloneDB can hand out a copy that shares
 * cached state but starts with no pending batch.
 */
public class DB implements Cloneable
{
	/**
	 * Shared by all instances. The FINER guards below keep the entry argument arrays from being
	 * built when tracing is off.
	 */
	private static Logger logger__ = Log.getLogger();

	
	/**
	 * Public and not final: both constructors read it when no schema is given, so a change affects
	 * every DB built afterwards.
	 */
	public static String DEFAULT_SCHEMA = "TEST";
	
	/**
	 * Selection key read by getIndexInfoDetail; getIndexInfo() passes it as false.
	 */
	static String INCLUDE_SIDEINDEX = "includeSideIndex";

    /**
     * Holds onto the connection specified when the DB was
     * initailized. Since, data source may return a pooled connection.
     */

	DBDataSource ds_;
    /**
     * Holds the pooled data source while a transaction runs on a borrowed single connection. It is
     * non-null only between startTransaction and commit/rollback on a pooled DB, and
     * isInTransaction reports exactly that.
     */
    private DBDataSource inactive_;

    /**
     * Used to store the existing autoCommit value when a
     * SingleConnectionDataSource is used, in order for
     * transactions to work.
     */
    private transient boolean originalAutoCommit_;
	/**
	 * PreparedStatement List for batch inserts / updates
	 */
	private ArrayList pStmtList_ = null;

	/**
	 * List of WriteResults for the batch -- stored by client
	 */
	private LinkedList wrList_ = new LinkedList();

	/**
	 * counter for the number of statements in the batch
	 */
	private int batchCounter_ = 0;

	/**
	 * Flag to denote whether a batch is in progress
	 */
	private boolean inBatch_ = false;

	/**
	 * Connection owned by the current batch. It is opened lazily by startBatch and closed and
	 * nulled by cancelBatch. endBatch ends by calling cancelBatch, so the connection never
	 * outlives one batch.
	 */
	Connection batchCon_ = null;
	
	/**
	 * Holds onto meta-data definition of the database. 
	 */
	final transient DBMetaData metaData_ = new DBMetaData();
	


	/**
	 * Cache collection references
	 */
    transient Hashtable<String, SoftReference<DBCollection>> collections_ = new Hashtable<String, SoftReference<DBCollection>>();
	
	/**
	 * Holds onto attribute annontation information
	 */
	
    transient Hashtable<String, AttributeAnnotations> annotations_ = new Hashtable<String, AttributeAnnotations>();	

	/**
	 * Holds onto the asynchronous requests.
	 */
	
	transient AsyncDispatcher asyncDispatcher_;
	
	
	/**
	 * Whether a transaction is active.
	 */
	
	transient boolean inTransaction_;
	

    
    
    
    /**
     * @see WriteConcern
     */
    WriteConcern _concern = WriteConcern.JOURNAL_SAFE;
    
    /**
     * @see ReadPreference
     */
    ReadPreference _readPref;
    
    
    /**
     * Defines the schema name in the catalog.
     */
    private String  tableSchema_ = null;
    
    /**
     * Whether to use new json() rather than db2json()
     */
    private boolean useNewJSONFunction = false;
    
    /**
     * System time set by timeTravel for a pooled data source.
     */
    transient String systemTime_;
    
    /**
     * Business time set by timeTravel for a pooled data source.
     */
    transient String businessTime_;

    /**
     * Key under which the global cache provider is registered.
     */
    private static final String GLOBAL_CACHE_PROVIDER_KEY = "~!global#@";
	
    /**
     * Creates a DB bound to a single JDBC connection.
     *
     * @param con The JDBC connection to use.
     * @param dbSchema The database schema to store the collections.
     *                 DEFAULT_SCHEMA is used if null or empty.
     */
    DB(Connection con, String dbSchema)
    {
    	// Every ds_.getConnection() call yields this same connection. Callers that close what they
    	// get therefore go through the single-connection wrapper rather than closing the caller's
    	// connection directly, as far as this class is concerned.
    	this.ds_ = new DBDataSource(new SingleConnectionDataSource(con));
    	
    	// set the JSON Table Schema
    	if (dbSchema != null && dbSchema.length() > 0)
    		tableSchema_ = dbSchema;
    	else
    		tableSchema_ = DB.DEFAULT_SCHEMA;
    	
        // The schema must be set before loading index info, because loadIndexInfo queries with
        // tableSchema_.
        loadIndexInfo(con);
        
        // Cache providers are read last. Collections created later look them up in
        // metaData_.cacheProviders_, so this must finish before any getCollection call.
        initCacheProviders();
    }
    
    /**
     * The pooled constructor sets the schema inside the try, so a failed index load still releases
     * the borrowed connection. The exception then leaves before the dispatcher and cache providers
     * are set up.
     */
    DB(DataSource datasource, String schema)
    {
    
    	this.ds_ = new DBDataSource(datasource);
    	// This connection is used only to load index info and is released in the finally block.
    	// All later work takes fresh connections from the data source.
    	Connection con = this.ds_.getConnection();

        // set the JSON Table Schema

        try
        {	
	    	// Same fallback as the single-connection constructor: null or empty gives
	    	// DEFAULT_SCHEMA, and the name is not trimmed here.
	    	if (schema != null && schema.length() > 0)
	    		tableSchema_ = schema;
	    	else
	    		tableSchema_ = DB.DEFAULT_SCHEMA;    	     

            loadIndexInfo(con);
            
        }
        finally
        {
            // Runs even when loadIndexInfo throws, so the borrowed connection is always handed
            // back.
            DBData.close(con);
        }

    	// Only pooled DBs get an async dispatcher. The single-connection constructor leaves it
    	// null, and waitQueue returns at once in that case.
    	this.asyncDispatcher_ = new AsyncDispatcher();
    	// The first argument of 100 is passed as it stands; its meaning is defined by
    	// AsyncDispatcher.
    	asyncDispatcher_.init(100, this.ds_);
    	
        initCacheProviders();
    }
    
    /**
     * Returns the db name.
     * @return String
     */
    public String getName() { return tableSchema_; }
    
    /**
     * Get internal reference to json schema 
     * @return String reference to user table schema.
     */
    public String getUserTableSchema() { return tableSchema_; }
    
    /**
     * sets the name of the current database
     * @param tschema
     */
    private void setUserTableSchema( String tschema ) {
       // Non-empty names are trimmed, while null or empty values are stored unchanged. For
       // example, " MYDB " becomes "MYDB" and "" stays "".
       if ( tschema!= null && tschema.length() > 0 )
       {
       	// A string of spaces trims to "", so the schema can become empty through this path.
       	tableSchema_ = tschema.trim();
       }
       else
       {
       	tableSchema_ = tschema;
       }
    }
    
    /**
     * Executes a command. Only the "create" command is supported.
     * 
     * @param cmd
     * @return the command result
     */
    public DBObject command(DBObject cmd) {
		if (logger__.isLoggable(Level.FINER)) {
			NoSQLLogger.enter(logger__, this, "command", cmd);
		}
		// Assigned inside the condition, so the cast value is both tested and kept in one step.
		String collectionName;

		// Only the "create" key is recognised. Its value must be a String, or the cast throws
		// ClassCastException. Any other command falls through and throws.
		if ((collectionName = (String) cmd.get("create")) != null) {
			// The handle comes from the cache under the bound schema, and the collection is
			// created with an empty spec.
			DBCollection coll = getCollection(collectionName);
			coll.createCollection(new BasicDBObject());
			// The reply is always a new document with ok 1; a failure shows up only as an
			// exception from createCollection.
			return new BasicDBObject("ok", 1);
		}

		// Any document without a create key, including an empty one, ends here.
		RuntimeException re = new RuntimeException(
				"Method command() not implemented for: " + cmd.toString());
		NoSQLLogger.logThrowable(logger__, re);
		throw re;
	}
    
	/**
	 * Creates a new collection in this database.
	 * @param name Name of collection to create
	 * @param spec the spec object to define various options this collection support. 
	 * @return the newly created collection
	 */
	public DBCollection createCollection(String name, DBObject spec) {
		if (logger__.isLoggable(Level.FINER)) {
			NoSQLLogger.enter(logger__, this, "createCollection", new Object[] {
					name, spec });
		}
		// getCollection makes no name check of its own, so the check is made here before a handle
		// is cached.
		if ((name == null) || (name.length() == 0)) {
			InvalidParameterException ipe = new InvalidParameterException(
					"Collection name cannot be null or empty.");
			NoSQLLogger.logThrowable(logger__, ipe);
			throw ipe;
		}
		
		// getCollection only builds the handle; the table itself is created by
		// createCollection(spec). A schema mismatch cannot happen here because the current schema
		// is used.
		DBCollection c = getCollection(name);

		c.createCollection(spec);

		return c;
	}


    /**
     * Does a collection exist with a particular name in the current schema?
     * @param name name of collection to check.
     * @return true if it exists.
     */
	public boolean collectionExists(String name)
	{
		if (logger__.isLoggable(Level.FINER))
		{
			NoSQLLogger.enter(logger__, this, "collectionExists", name);
		}

		// Delegates with the bound schema, so the probe below upper-cases tableSchema_ when it
		// quotes it.
		return this.collectionExists(tableSchema_, name);
	}
	
	/**
     * Does a collection exist with a particular name?
     * @param dbschema name of qualified dbschema.
     * @param name name of collection to check.
     * @return true if it exists.
     */	
	public boolean collectionExists(String dbschema, String name)
	{
		if (logger__.isLoggable(Level.FINER))
		{
			NoSQLLogger.enter(logger__, this, "collectionExists", new Object[] { dbschema, name });
		}

        PreparedStatement ps = null;
        // Taken before the try, so a failure to get a connection propagates without the 42704
        // handling or the finally block.
        Connection con = this.ds_.getConnection();
        
        // For example, schema myschema and name a"b give SELECT ID,DATA FROM "MYSCHEMA"."a""b"
        // FETCH FIRST 1 ROWS ONLY. The collection name keeps its case, while the schema is
        // upper-cased.
        try
        {        
            // Double any quotes so the name stays a single delimited identifier.
            String quotedName = (name == null) ? null : name.replace("\"", "\"\"");
            // The schema is folded to upper case as for an ordinary identifier
            // and then delimited, so it stays a single identifier as well.
            String quotedSchema = (dbschema == null) ? null
            		: "\"" + dbschema.trim().toUpperCase().replace("\"", "\"\"") + "\"";
        	// Existence is probed by selecting at most one row. Any successful execute means the
        	// table exists, even when it is empty, so the result set is closed without being read.
        	ps = con.prepareStatement("SELECT ID,DATA FROM "+quotedSchema+".\"" + quotedName + "\" "+" FETCH FIRST 1 ROWS ONLY");

            ResultSet rs = ps.executeQuery();
            
            rs.close();
        }
        catch (SQLException ex)
        {
            // SQLSTATE 42704 (undefined object) means the collection does not exist;
            // it is checked in both the state and the message.
            if (("42704".equals(ex.getSQLState())) || (ex.getMessage().contains("42704")))
            {
            	// This return from the catch still runs the finally block, so the statement and
            	// connection are closed on the not-found path too.
            	return false;
            }
                
            NoSQLLogger.logThrowable(logger__, ex);
            // Any other SQL state is treated as an error, not as absence of the table.
            throw new DBException(ex);
        }   
        finally
        {
            DBData.close(ps); 
            DBData.close(con);
        }
		
		return true;
	}
	
	/**
	 * Server side evaluation is not supported.
     * @param code the code to execute (javascript)
     * @param args the arguments to pass in
     * @return never returns; always throws UnsupportedOperationException.
     */
	public CommandResult doEval(String code, Object... args)
	{
		if (logger__.isLoggable(Level.FINER))
		{
			NoSQLLogger.enter(logger__, this, "doEval", new Object[] { code, args });
		}
		
		// Nothing is evaluated; the arguments are only traced.
		UnsupportedOperationException uoe = new UnsupportedOperationException("doEval is not implemented.");
		NoSQLLogger.logThrowable(logger__, uoe);
		throw	uoe;
	}
	
	/**
	 * Evaluates the code through doEval and returns its "retval" field.
     * @param code the code to execute (javascript)
     * @param args the arguments to pass in
     * @return the result of the evaluation
	 */
	public Object eval(String code, Object... args)
	{
		if (logger__.isLoggable(Level.FINER))
		{
			NoSQLLogger.enter(logger__, this, "eval", new Object[] { code, args });
		}

		// doEval always throws, so this method never returns normally.
		CommandResult res = doEval(code, args);		
		res.throwOnError();		
		return res.get("retval");
	}
	
    /**
     * Imports the contents of the given mongo database.
     * 
	 * @param host the MongoDB host name
	 * @param port the MongoDB host port
	 * @param database the MongoDB database name
     * @return the result of the import
	 * @throws Exception if there is an error
     */
	public int copyMongoDatabase(String host, int port, String database) throws Exception
	{
		if (logger__.isLoggable(Level.FINER))
		{
			NoSQLLogger.enter(logger__, this, "copyMongoDatabase", new Object[] { host, port, database });
		}
	
		// The connection comes from ds_ like every other call, so during a transaction the import
		// runs on the pinned connection.
		Connection targetConn = this.ds_.getConnection();
		
		try
		{
			// Null username and password mean an unauthenticated import.
			return MongoImport.importDatabase(host, port, database, null, null, targetConn, this);
		}
		finally
		{
			// The connection is closed directly, so an SQLException from close propagates to the
			// caller as declared by throws Exception.
			targetConn.close();
		}
	}
	
    /**
     * Imports the contents of the given mongo database.
     * 
	 * @param host the MongoDB host name
	 * @param port the MongoDB host port
	 * @param database the MongoDB database name
	 * @param username the user name
	 * @param password the user password
     * @return the result of the import
	 * @throws Exception if there is an error
     */
	public int copyMongoDatabase(String host, int port, String database, String username, char[] password) throws Exception
	{
		if (logger__.isLoggable(Level.FINER))
		{
			NoSQLLogger.enter(logger__, this, "copyMongoDatabase", new Object[] { host, port, database, username });
		}
		
		Connection targetConn = this.ds_.getConnection();
		
		try
		{
			// Same as the overload above, but the credentials are passed on as given.
			return MongoImport.importDatabase(host, port, database, username, password, targetConn, this);
		}
		finally
		{
			targetConn.close();
		}
	}
	
    /**
     * Gets a Set of String names of collections in this database.
     * @return list of Strings
     */
	public Set<String> getCollectionNames()
	{
		if (logger__.isLoggable(Level.FINER))
		{
			NoSQLLogger.enter(logger__, this, "getCollectionNames");
		}
		
		Connection conn = this.ds_.getConnection();
		
		try
		{		
			// Only the bound schema is listed.
			return DBData.getJSONTables(conn, tableSchema_);
		}
		catch (SQLException se)
		{
			NoSQLLogger.logThrowable(logger__, se);
			throw new DBException(se);
		}
		finally 
		{
			// A failure to close is ignored so that the name set (or the original DBException) is
			// what reaches the caller.
			try { conn.close(); } 
			catch (SQLException se) {}
		}
	}		
	
	/**
	 * load index info at start up time
	 * @param con
	 */
	void loadIndexInfo(Connection con) {
		
		// setup "in-memory cache" for index info
        BasicDBObject indexInfo = new BasicDBObject(); 
        
		// Builds a map keyed by schema."collection". Each value maps a field name to the list of
		// IndexInfo entries on that field. Example: SCH."orders" -> { "price": [idx1, idx2] }.
		List<IndexInfo> idxList = DBData.queryIndexInfo(this, con, tableSchema_, null);
        // create meta data for the specified collection
		for (IndexInfo idx : idxList) {
			
			// This key quotes the collection name but not the schema, unlike the collection cache
			// keys, which use schema.name without quotes. The two key styles must not be mixed.
			String fullname = idx.collectionSchema+".\""+idx.collection+"\"";
			
			// A collection's field map is created on its first index and reused for the rest. The
			// whole structure is built in a local object and assigned to metaData_ only when
			// complete, so a reload replaces the earlier map in one step.
			BasicDBObject map = (BasicDBObject)indexInfo.get(fullname);
			
			if (map == null) {
				map = new BasicDBObject();
				indexInfo.put(fullname, map);
			}
			
			// Entries for one field keep the order in which queryIndexInfo returned them.
			BasicDBList colList = (BasicDBList)map.get(idx.field);
	        //put into map's collection
	        if (colList==null){
	          colList = new BasicDBList();
	          map.put(idx.field,colList);
	        }

	        // The type is interned so it matches IndexInfo.init, which also interns; code
	        // comparing idxtype by reference relies on this.
	        idx.idxtype = idx.idxtype.intern(); // add my index info to this list 
	        colList.add(idx);
		}
    	// set meta data
    	metaData_.indexInfo_ = indexInfo;
	}
	
	/**
	 * 
	 * Move to new connection.
	 * 
	 * @param con
	 */
	void setConnection(Connection con)
	{
    	// Switches to the new connection and drops all cached collections, since they were bound
    	// to the old data source. Index info and annotations are kept.
    	this.ds_ = new DBDataSource(new SingleConnectionDataSource(con));
		
    	// Null out previous collections. 
    	collections_ = new Hashtable<String, SoftReference<DBCollection>>();
  	}
	

	
	/**
	 * Gets a collection with a given name.
	 * If the collection does not exist, a new collection is created
	 * @param name the name of the collection to return
	 * @return the collection
	 */
	public DBCollection getCollection(String name)
	{
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "getCollection", name);
		}
		
		// The schema passed is tableSchema_ itself, so the mismatch check always passes and the
		// cache key uses the bound schema's exact spelling.
		return getCollection(getUserTableSchema(), name);
	}	
	
	/*
	 * Caches a collection under the new schema when it is not found
	 * under the old schema, or when its cached reference was cleared.
	 * 
	 * @param oldSchema Old schema pointed to by a collection container.
	 * @param newSchema New schema pointed to by a collection container.
	 * @param name Name of the collection.
	 * @return New collection that matches newSchema and name.
	 */
	DBCollection xupdateCollectionCache(String oldschema, String newschema, String name)
	{
		// A lookup that tries oldschema.name first and then newschema.name. A hit under the old
		// key is returned as is, and a miss creates the entry under the new key. The whole step is
		// atomic with respect to getCollection because both lock collections_.
		synchronized (this.collections_)
		{
			// Example with oldschema A, newschema B and name c: a live entry under A.c is returned
			// unchanged. With no A.c entry, a live B.c is reused or a new handle for B is built,
			// and either way it gets its cache provider set again and is stored under B.c.
			String fullname = oldschema+"."+name;
			SoftReference<DBCollection> sr = collections_.get(fullname);

			DBCollection c = null;
			if ( sr == null )
			{

				fullname = newschema+"."+name;
				// When the newschema key already holds a live reference, that collection is
				// reused. Otherwise a new collection is built.
				sr = collections_.get(fullname);
				if ( sr != null )
					c = sr.get();
				if ( c == null)
				{
					// The new handle is built for newschema, even though the lookup started from
					// oldschema.
					c = new DBCollection(this,newschema, name );
					sr = new SoftReference<DBCollection>(c);
				}
					
				// Now, decide if a cache provider should be instantiatiated.
				CacheProvider cacheProvider = metaData_.cacheProviders_.get(fullname);
				
				if (cacheProvider == null)
				{
					cacheProvider = metaData_.cacheProviders_.get(GLOBAL_CACHE_PROVIDER_KEY);
				}
				
				c.setCacheProvider(cacheProvider);
				
				// The entry goes under the newschema key. The old key, if it exists, is left in
				// place.
				collections_.put(fullname, sr );			
			}
			else
			{
				c = sr.get();
									
				if ( c == null )
				{
					// The old soft reference was cleared by GC, so the collection is rebuilt and
					// stored under the new schema's key. The stale oldschema entry is left in the
					// map.
					fullname = newschema+"."+name;

					c = new DBCollection(this, newschema, name );
					sr = new SoftReference<DBCollection>(c);
					
					// Now, decide if a cache provider should be instantiatiated.
					CacheProvider cacheProvider = metaData_.cacheProviders_.get(fullname);
					
					if (cacheProvider == null)
					{
						cacheProvider = metaData_.cacheProviders_.get(GLOBAL_CACHE_PROVIDER_KEY);
					}
					
					c.setCacheProvider(cacheProvider);
					
					collections_.put(fullname, sr );			
				}
			}

			return c;
		}
	}
	
    /**
     * Gets a collection with a given schema and name.
     * If the collection does not exist on the query, a new collection is created.
     * On first reference, the a collection reference is cached, such that metadata
     * information won't be reparsed.
     * @param dbschema dbschema of the collection to return
     * @param name name of the collection to return
     * @return the collection
     */
	public DBCollection getCollection(String dbschema, String name)
	{
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "getCollection", new Object[] { dbschema, name });
		}

		// Only the bound schema is accepted, compared case-insensitively. A null schema passes
		// this check and is cached under the key "null.name".
		if ( dbschema != null && !dbschema.equalsIgnoreCase(tableSchema_) )
		{
			throw new DBException("Target mismatch: expected \""+tableSchema_+"\" found \""+dbschema.toUpperCase()+"\"");
		}
		
		// The lookup-then-insert is done under one lock so two threads cannot create different
		// handles for the same name.
		synchronized (this.collections_)
		{
			// The cache key uses the schema exactly as given. "test.c" and "TEST.c" are separate
			// entries even though both pass the check above.
			String fullname = dbschema+"."+name;
			SoftReference<DBCollection> sr = collections_.get(fullname);

			DBCollection c = null;
			if ( sr == null )
			{
				c = new DBCollection(this, dbschema, name );
				sr = new SoftReference<DBCollection>(c);
				
				// Now, decide if a cache provider should be instantiatiated.
				CacheProvider cacheProvider = metaData_.cacheProviders_.get(fullname);
				
				// The per-collection provider is found by the same schema.name key. So
				// nosql.cache.Provider.TEST.orders applies to getCollection("TEST", "orders") but
				// not to ("test", "orders"). Without a match, the global provider is set, or null
				// when there is none.
				if (cacheProvider == null)
				{
					cacheProvider = metaData_.cacheProviders_.get(GLOBAL_CACHE_PROVIDER_KEY);
				}
				
				c.setCacheProvider(cacheProvider);
				
				collections_.put(fullname, sr );			
			}
    		else
    		{
				c = sr.get();
				
				// SoftReference values may be cleared under memory pressure. The handle is then
				// rebuilt and re-registered, so callers always get a non-null collection.
				if ( c == null )
				{
					c = new DBCollection(this, dbschema, name );
					sr = new SoftReference<DBCollection>(c);
					
					// Now, decide if a cache provider should be instantiatiated.
					CacheProvider cacheProvider = metaData_.cacheProviders_.get(fullname);
					
					if (cacheProvider == null)
					{
						cacheProvider = metaData_.cacheProviders_.get(GLOBAL_CACHE_PROVIDER_KEY);
					}
					
					c.setCacheProvider(cacheProvider);

					
					collections_.put(fullname, sr );			
				}
			}

			return c;
		}
	}
    
    /**
     * Returns the collection with the given name in the current schema.
     * @param longName 
     * @return DBCollection
     */
    public DBCollection getCollectionFromString(String longName)
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "getCollectionFromString", longName);
		}

		// The whole string is treated as a collection name in the current schema; no schema prefix
		// is split off.
		return getCollection(longName);
    }	
	
	
    /**
     * drops all collections in this database 
     */
    public void dropAllCollections()
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "dropAllCollections");
		}

		// Names are read once, before any drop, so collections created during the loop are not
		// dropped. Each name goes through getCollection, which may build and cache a handle just
		// to drop it.
		Set<String> collectionNames = getCollectionNames();
    	
    	// One failed drop is logged and skipped so the remaining collections are still dropped.
    	for(String key: collectionNames) 
    	{
    		DBCollection col = getCollection(key);
    		
    		if (col!=null) 
    		{
    			try
    			{
    				col.drop();
    				// Progress goes to Debug.out rather than the logger; only failures are also
    				// logged.
    				Debug.out.println("Collection: "+key+" was removed successfully");
    			}
    			catch (Exception ex)
    			{
    				NoSQLLogger.logThrowable(logger__, ex);
    				Debug.out.println("Could not remove collection "+key+" due to:");
    				Debug.out.println(ex.getMessage());
    			}
    		}
    	}
    }
    
    /**
     * Calling startBatch will cause the DB object to start saving my
     * WriteResults until the user executes the batch
     * 
     * @return WriteResult
     */
    public WriteResult startBatch(){
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "startBatch");
		}

    	// The flag is set before the connection is opened. If opening fails, inBatch_ stays true
    	// with no usable connection.
    	inBatch_ = true;
    	
    	// A connection left open from before is reused. endBatch and cancelBatch null it, so a new
    	// batch normally opens a fresh one.
    	if (batchCon_ == null ) {
        	batchCon_ = ds_.getConnection();
    	}
    	else {
      		try {
				if (batchCon_.isClosed() ){
					batchCon_ = ds_.getConnection();
				}
			}
			catch (SQLException sqe) {
   				DBException dbe = new DBException("Error: Cannot Start a batch"+sqe.getMessage());
   				// On this path inBatch_ is already true and the old connection reference is kept;
   				// cancelBatch clears both.
   				return new WriteResult(this, new CommandResult(dbe), null);
			}
    		
    	}
    	// Results from any earlier batch are dropped. Statements already in pStmtList_ are kept.
    	if (wrList_ != null) {
    		wrList_.clear();
    	}
     	// Success returns the shared instance, not a new result per call.
     	return WriteResult.SUCCESS__;
    }
    
    /**
     * adds the prepared statement from the DBCollection to the batch
     * @param pStmt - PreparedStatement
     */
    protected WriteResult addBatch( PreparedStatement pStmt){
    	if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "addBatch", pStmt);
		}
    	
    	// No check of inBatch_ is made here, since endBatch refuses to run unless it is set. The
    	// lists are created on demand.
    	if (pStmtList_ == null){
      		pStmtList_ = new ArrayList();
    	}
    	// Each statement has a placeholder WriteResult at the same index in wrList_. endBatch
    	// depends on this one-to-one order to fill in results.
    	batchCounter_++;
		// add my prepared statement -- this will be the prepared statements that are
		// associated with the insert statements
		pStmtList_.add(pStmt);
		// even if this is a batch I need to return a dummy writeresult
		WriteResult wr = new WriteResult(this,null, null);
		if (wrList_ == null) {
			wrList_ = new LinkedList();
		}
		wrList_.add(wr);
		// The caller gets this placeholder at once. endBatch later sets its command result by
		// position and marks it done.
		return wr;
    }
    
    /**
     * execute the batch
     * @return write status of the batch
     * don't throw exception
     */
    public WriteResult endBatch(){
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "endBatch");
		}
    	com.ibm.db2.jcc.DB2Statement stmt = null;
    	try{
	    	// Without startBatch, or after cancelBatch, nothing runs and an error result is
	    	// returned. The finally block still clears batch state.
	    	if ((pStmtList_ == null) || (!inBatch_)) {
	    	 		// Checked before batchCon_ is used, so a DB that never started a batch touches
	    	 		// no connection here.
	    	 		DBException dbe = new DBException("Error: Nothing in the batch to execute");
	    	 		WriteResult wr = new WriteResult(this, new CommandResult(dbe), null);
	    	 		return wr;
	    	}
	        // The connection is cast to the DB2 JCC statement type to run a heterogeneous batch of
	        // prepared statements. Any other driver fails the cast and ends up in the generic
	        // catch.
	        stmt = (com.ibm.db2.jcc.DB2Statement)batchCon_.createStatement();
	    	  // execute batch
	    	try {
	    		// All collected statements go to the driver in one list. The order of pStmtList_
	    		// is the order of the returned counts.
	    		stmt.addDBBatch(pStmtList_);
	    		stmt.executeBatch();
	    		  
	    		// Row i of the counts belongs to statement i, which maps to wrList_.get(i). A
	    		// count array longer than wrList_ would throw IndexOutOfBoundsException.
	    		int[][] updateCounts = stmt.getHeterogeneousBatchUpdateCounts();
	    		// Example: counts {{1},{1,1}} set SUCCESS__ on wrList_ entries 0 and 1, the inner
	    		// loop setting the same result once per count. A statement with an empty count
	    		// array keeps its null result.
	    		for (int i = 0; i < updateCounts.length ; i++){
	    			for (int j = 0; j < updateCounts[i].length; j++){
	    				((WriteResult)wrList_.get(i)).setCommandResult(CommandResult.SUCCESS__);
	    			}
	    		}
	    	} 
	    	catch (BatchUpdateException  buex){
	    		String message = null;
	    		message = buex.toString();
	    		SQLException ex = buex.getNextException();
	    		while (ex != null){
	    			message += ex.toString();
		    		ex = ex.getNextException();
	    		}
	    		// The cast assumes the driver throws its heterogeneous subclass. The chained
	    		// message built above is then overwritten by the per-element status messages.
	    		int[][] returnCounts = ((com.ibm.db2.jcc.DBHeterogeneousBatchUpdateException)buex).getHeterogeneousBatchUpdateCounts();
	    		// Example: counts {{1},{-3}} give entry 0 the message "...statement  = 0 data
	    		// element = 0 = 1" and entry 1 the message "...= 1 data element = 0 = -3", each
	    		// wrapped in a failed CommandResult.
	    		for (int i = 0; i < returnCounts.length ; i++){
	    			for (int j = 0; j < returnCounts[i].length; j++){
	    				// Every element of statement i is marked as failed, whatever its count.
	    				// The last message written wins for that WriteResult.
	    				message = "The status of statement  = "+ i +" data element = "+ j +" = "+returnCounts[i][j];
	    				DBException db = new DBException(message);
	    				((WriteResult)wrList_.get(i)).setCommandResult(new CommandResult(db));
	    			}
	    		}
	    		// A batch failure is returned with the DB write concern, while other errors are
	    		// returned without one.
	    		return new WriteResult(this, new CommandResult(buex), this.getWriteConcern());
	    	}
    	}
    	catch (Exception e){
    		// Any other failure, including a failed cast or a null batchCon_, becomes one failed
    		// result, and the placeholders keep their null results.
    		DBException dbe = new DBException("Error: "+e.getMessage());
    		return new WriteResult(this, new CommandResult(dbe), null);
    	}
    	finally{
    		try{
    			if (stmt != null) {
    				// The statement is closed on every path, the early "nothing in the batch"
    				// return included.
    				stmt.close();
    			}
    			
    			// Every placeholder is marked done, on success and on failure, before the lists
    			// are cleared. Clients waiting on their WriteResult are always released.
    			if (wrList_ != null) {
    				ListIterator iter = wrList_.listIterator();
    				while ( iter.hasNext() ){
    					WriteResult wr = (WriteResult)iter.next();
    					wr.markDone();    					
    				}
     			}
    			// This always resets batch state and closes batchCon_. A DB is therefore never
    			// left in batch mode after endBatch.
    			cancelBatch();
    		}
    		catch (Exception e){
    			DBException dbe = new DBException("Error: "+e.getMessage());
    			// A return from finally replaces any earlier return value or exception from the
    			// try block.
    			return new WriteResult(this, new CommandResult(dbe), null);
    		}
    	}
    	// Reached only when executeBatch succeeded and the finally block did not return.
    	// Per-statement outcomes are in the WriteResults handed out by addBatch.
    	return WriteResult.SUCCESS__;
    }
    
    /**
     * allows a user to cancel the current batch or to close the batch object
     */
    
    public void cancelBatch(){
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "cancelBatch");
		}
    	// Statements are dropped without being closed here. The connection close below releases
    	// their driver resources.
    	inBatch_ = false;
    	// The lists are cleared rather than nulled, so the next addBatch reuses the same objects.
    	if (pStmtList_ != null){
    		pStmtList_.clear();
    	}
		// The counter restarts with the lists; it counts the statements added since the last
		// cancel.
		batchCounter_ = 0;
		if (wrList_ != null) {
			wrList_.clear();
		}
		try {
			if (batchCon_ != null) {
				batchCon_.close();
			}
			// If close throws, this line is skipped and batchCon_ keeps the old reference. The
			// next startBatch checks isClosed before reusing it.
			batchCon_ = null;
		}
		catch (SQLException sqe){
    		  if ( logger__.isLoggable(Level.FINER) )
    		  {
    			  NoSQLLogger.logAtLevelFiner(logger__, this, "cancelBatch", sqe.getMessage());
    		  }

		}
    }
    
    protected boolean inBatch(){
    	return inBatch_;
    }

    /**
     * A JDBC connection object must be passed to the DB 
     * constructor in order to use transactions.
     *
     */
    public synchronized void startTransaction()
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "startTransaction");
		}

		try
		{
			// For a pooled DB, one pooled connection is pinned for the transaction and wrapped as
			// a single-connection source. The pooled source is kept in inactive_ so commit or
			// rollback can swap it back.
			if ( !this.ds_.isSingleConnection() )
			{			
				// Borrowed from the pool and held until commit or rollback closes it.
				Connection con = this.ds_.getConnection();				
				
				// inactive_ can hold a single-connection source left from an earlier swap. It is
				// reused with the new connection instead of being wrapped again.
				if ( inactive_ != null && inactive_.isSingleConnection() )
				{
					// Swap out the inactive data source
					DBDataSource temp = ds_;
					ds_ = inactive_;
					inactive_ = temp;
					
					// Refresh the connection.
					ds_.setConnection(con);
				}
				else
				{
					inactive_ = ds_;
					ds_ = new DBDataSource(new SingleConnectionDataSource(con));
				}
			}
			else
			{
				// The caller's autoCommit is saved only for a DB built on a user connection.
				// commit and rollback restore it.
				if ( inactive_ == null )
				{
					originalAutoCommit_ = ds_.getConnection().getAutoCommit();
				}						
			}
			// Disabling autoCommit is what starts the transaction. It applies to the connection
			// that ds_ now returns.
			ds_.getConnection().setAutoCommit(false);
	   		// Set last, only after the swap and setAutoCommit have succeeded.
	   		inTransaction_ = true;
		}
		catch (SQLException ex)
		{
			NoSQLLogger.logThrowable(logger__, ex);
			throw new DBException(ex);
		}
    }

    /**
     * A JDBC connection object must be passed to the DB 
     * constructor in order to use transactions.
     *
     */
    public synchronized void commitTransaction()
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "commitTransaction");
		}

    	boolean isSingle = this.ds_.isSingleConnection();
    	
    	// A pooled DB that never called startTransaction has no pinned connection to commit on.
    	if ( !isSingle )
    	{
    		IllegalStateException ise = new IllegalStateException("Transactions are available only if DB is "
    								+"initialized with a JDBC connection: getDB(Connection)");
    		NoSQLLogger.logThrowable(logger__, ise);
    		throw ise;
    	}
    	
    	try
    	{
    		Connection con = this.ds_.getConnection();

    		try
    		{
    			// If commit throws, the finally block still restores the data source or
    			// autoCommit, and the outer catch wraps the SQLException.
    			con.commit();
    		}
    		finally 
    		{
    			// If swapping enabled - restore
    			if ( inactive_ != null )
    			{
    				// Close the transaction connection and
    				// restore instance properties.
    				DBData.close(con);
    				// The pooled source becomes active again and the swap slot is emptied, so
    				// isInTransaction turns false.
    				ds_ = inactive_;
    				inactive_ = null;
    			}
    			else
    			{			
    				// A user-supplied connection is never closed; only its original autoCommit is
    				// restored.
    				if ( con.getAutoCommit() != originalAutoCommit_ )
    				{
    					// An exception from getAutoCommit or setAutoCommit in this finally block
    					// replaces any exception from commit.
    					con.setAutoCommit(originalAutoCommit_);
    				}
    			}
    			inTransaction_ = false;
    		}			
    	}
    	catch (SQLException ex)
    	{
			NoSQLLogger.logThrowable(logger__, ex);
    		throw new DBException(ex);
    	}
    }

    /**
     * A JDBC connection object must be passed to the DB 
     * constructor in order to use transactions.
     *
     */
    public synchronized void rollbackTransaction()
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "rollbackTransaction");
		}

    	boolean isSingle = this.ds_.isSingleConnection();
    	
    	if ( !isSingle )
    	{
    		IllegalStateException ise = new IllegalStateException("Transactions are available only if DB is "
    								+"initialized with a JDBC connection: getDB(Connection)");
    		NoSQLLogger.logThrowable(logger__, ise);
    		throw ise;
    	}

    	try
    	{
    		Connection con = this.ds_.getConnection();
    		
    		try
    		{
    			con.rollback();
    		}
    		finally 
    		{
    			// If swapping enabled - restore
    			if ( inactive_ != null )
    			{
    				// Close the transaction connection and
    				// restore instance properties.
    				DBData.close(con);
    				// Same restore as in commit: the pinned connection is released and pooled mode
    				// returns, even if rollback throws.
    				ds_ = inactive_;
    				inactive_ = null;
    			}
    			else
    			{			
    				if ( con.getAutoCommit() != originalAutoCommit_ )
    				{
    					con.setAutoCommit(originalAutoCommit_);
    				}
    			}
    			inTransaction_ = false;				
    		}
    	}
    	catch (SQLException ex)
    	{
			NoSQLLogger.logThrowable(logger__, ex);
    		throw new DBException(ex);
    	}
    }

    /**
     * Returns true if the DB instance is currently executing a transaction.
     */
    boolean isInTransaction()
    {
    	// This reflects only the swap state. A single-connection DB in a transaction reports false
    	// here, while inTransaction_ is true.
    	return inactive_ != null;
    }
    
    /**
     * Set the auto commit New value for auto commit property.
     */
    
    public void setAutoCommit(boolean autoCommit)
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "setAutoCommit", autoCommit);
		}
		
    	boolean isSingle = this.ds_.isSingleConnection();
    	
    	// autoCommit is only meaningful when every call shares one connection. On a pool the
    	// setting would apply to a connection that is returned at once.
    	if ( !isSingle )
    	{
    		IllegalStateException ise = new IllegalStateException("Transactions are available only if DB is"
    								+"initialized with a JDBC connection: getDB(Connection)");
    		NoSQLLogger.logThrowable(logger__, ise);
    		throw ise;
    	}
    	
    	try
    	{
    		// During a pooled transaction, ds_ is the pinned single source, so this check passes
    		// and the setting applies to that connection. Under JDBC, turning autoCommit on there
    		// commits the pending work.
    		this.ds_.getConnection().setAutoCommit(autoCommit);
    	}
    	catch (SQLException ex)
    	{
			NoSQLLogger.logThrowable(logger__, ex);
    		throw new DBException(ex);
    	}    	
    }
    
    /**
     * Retrieve the autoCommit status.
     */
    public boolean getAutoCommit()
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "getAutoCommit");
		}

		// As with setAutoCommit, a pooled DB passes this check only while a transaction has pinned
		// a connection.
		boolean isSingle = this.ds_.isSingleConnection();
    	
    	if ( !isSingle )
    	{
    		IllegalStateException ise = new IllegalStateException("Transactions are available only if DB is"
    								+"initialized with a JDBC connection: getDB(Connection)");
    		NoSQLLogger.logThrowable(logger__, ise);
    		throw ise;
    	}
    	
    	try
    	{
    		return this.ds_.getConnection().getAutoCommit();
    	}
    	catch (SQLException ex)
    	{
			NoSQLLogger.logThrowable(logger__, ex);
    		throw new DBException(ex);
    	}
    }
    
    /**
     * Sets the global write concern for this database. Will be used as default for writes to any collection in this database. 
     * You can always override on a per collection basis.
     * @param concern write concern to use
     * @see WriteConcern
     */
    public void setWriteConcern( WriteConcern concern ){
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "setWriteConcern", concern);
		}

		// A null write concern is rejected so getWriteConcern never returns null.
		if (concern == null)
    	{
    		IllegalArgumentException iae = new IllegalArgumentException();
    		NoSQLLogger.logThrowable(logger__, iae);
    		throw iae;
    	}

    	this._concern = concern;
    }

    /**
     * Gets the global write concern
     */
    public WriteConcern getWriteConcern(){
    	return _concern;
    }
    
    /**
     * Sets the read preference for this database. 
     * See the documentation for {@link ReadPreference} for more information.
     * 
     * @param preference Read Preference to use
     */
    public void setReadPreference( ReadPreference preference ){
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "setReadPreference", preference);
		}

    	// null is accepted here, unlike for the write concern, so getReadPreference may return
    	// null. The field also starts as null.
    	_readPref = preference;
    }
    
    /**
     * Gets the default read preference
     * @return the read preference
     */
    public ReadPreference getReadPreference(){
    	return _readPref;
    }
    
    /**
     * Time travels the database to the point in time.
     * Handles both business and system time.
     * @param systemDate system time, or null to reset it
     * @param businessDate business time, or null to reset it
     */
    public void timeTravel(String systemDate, String businessDate)
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "timeTravel", new Object[] { systemDate, businessDate });
		}

   		// A pooled DB gets a different connection for each statement, so the session setting
   		// cannot be applied once. The values are stored and applied before each statement
   		// elsewhere.
   		if ( !this.ds_.isSingleConnection() )
		{
   			// Do not execute temporal command yet, set this inside to be set before every statement.
   			this.systemTime_ = systemDate;
   			this.businessTime_ = businessDate;
   			return;
		}
   		
		// The registers are set on the shared connection and stay in effect for its later
		// statements; the connection is not closed here.
		Connection con = this.ds_.getConnection();   		

		// SYSTEM TIME; quotes inside the value are doubled for the SQL literal
		StringBuilder sQuery;
		if ( systemDate != null )
		{			
			sQuery = new StringBuilder();
			// Quotes are doubled inside the literal. For example, a value of 2020'x is sent as
			// '2020''x'.
			sQuery.append("SET CURRENT TEMPORAL SYSTEM_TIME '").append(systemDate.replace("'", "''")).append("'");

			// Both special registers are always set, so passing null clears an earlier time
			// travel.
			DBData.update(this, con, sQuery.toString());
		}
		else
		{
			sQuery = new StringBuilder();
			sQuery.append("SET CURRENT TEMPORAL SYSTEM_TIME NULL");
			
			DBData.update(this, con, sQuery.toString());
		}
		
		// BUSINESS_TIME
		if ( businessDate != null )
		{
			sQuery = new StringBuilder();
			sQuery.append("SET CURRENT TEMPORAL BUSINESS_TIME '").append(businessDate.replace("'", "''")).append("'");

			DBData.update(this, con, sQuery.toString());
		}
		else
		{
			sQuery = new StringBuilder();
			sQuery.append("SET CURRENT TEMPORAL BUSINESS_TIME NULL");

			DBData.update(this, con, sQuery.toString());
		}
    }
    
    /**
     * Time travels the database to the point in time.
     * Handles both business and system time.
     * 
     * Each Date object should refer to, an actual Date object, java.sql.Date, or java.sql.Timestamp.
     * The impact of passing in a java.sql.Date object is that all database reference will
     * refer to 00:00:00.000 in the database.      
     * @param systemDate system time, or null to reset it
     * @param businessDate business time, or null to reset it
     */
    void timeTravelDate(Date systemDate, Date businessDate)
    {
   		// Unlike timeTravel, a pooled DB is rejected here instead of storing the values.
   		if ( !this.ds_.isSingleConnection() )
		{
			IllegalStateException ise = new IllegalStateException("timeTravel is only available "
					+"for DB initialized with a JDBC connection.");
			NoSQLLogger.logThrowable(logger__, ise);
			throw ise;
		}
   		
		Connection con = this.ds_.getConnection();   		

		// SYSTEM TIME
		StringBuilder sQuery;
		if ( systemDate != null )
		{			
			sQuery = new StringBuilder();
			sQuery.append("SET CURRENT TEMPORAL SYSTEM_TIME ?");
			
			// A sql.Date converts to 00:00:00.000
			if ( systemDate instanceof java.sql.Date || systemDate instanceof Timestamp )
			{
				// The date is bound as a parameter, so no quoting is needed. A plain Date becomes
				// a Timestamp with the same milliseconds, e.g. new Date(0) is sent as new
				// Timestamp(0).
				DBData.update(this, con, sQuery.toString(), systemDate);
			}
			else
			{
				// Users generally expect a Timestamp at it's most granular setting.
				DBData.update(this, con, sQuery.toString(), new Timestamp(systemDate.getTime()) );
			}
		}
		else
		{
			sQuery = new StringBuilder();
			sQuery.append("SET CURRENT TEMPORAL SYSTEM_TIME NULL");
			
			DBData.update(this, con, sQuery.toString());
		}
		
		// BUSINESS_TIME
		if ( businessDate != null )
		{
			sQuery = new StringBuilder();
			sQuery.append("SET CURRENT TEMPORAL BUSINESS_TIME ?");

			// A sql.Date converts to 00:00:00.000
			if ( businessDate instanceof java.sql.Date || businessDate instanceof Timestamp )
			{
				DBData.update(this, con, sQuery.toString(), businessDate);
			}
			else
			{
				// Users generally expect a Timestamp at it's most granular setting.
				DBData.update(this, con, sQuery.toString(), new Timestamp(businessDate.getTime()) );
			}
		}
		else
		{
			sQuery = new StringBuilder();
			sQuery.append("SET CURRENT TEMPORAL BUSINESS_TIME NULL");

			DBData.update(this, con, sQuery.toString());
		}
    }
    
    /**
     * Executes an SQL update statement.
     * @param sql
     * @param params
     * @return the update count
     */
    public int sqlUpdate( String sql, Object... params )
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "sqlUpdate", new Object[] { sql, params });
		}

    	Connection con = this.ds_.getConnection();
    	try 
    	{
    		return DBData.update(this, con, sql, params);
    	}
    	finally 
    	{ 
    		// The connection is released once the update count is read. On a single-connection DB,
    		// the close goes through the single-connection wrapper.
    		DBData.close(con); 
    	}
    }    
    
    /**
     * Creates a cursor over an SQL query.
     * @param sql
     * @param params
     * @return the cursor
     */
    public DBCursor sqlQuery( String sql, Object... params )
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "sqlQuery", new Object[] { sql, params });
		}

    	// The cursor runs the query lazily and owns its connection. Nothing is opened here.
    	SQLCursor cursor = new SQLCursor(this,sql,params);
    	return cursor;
    }        
    
    /*
     * Ensures on clone to cancel any batch pending.
     */
    DB cloneDB()
    {
    	try
    	{
    		// This is a shallow copy: the clone shares the collection cache, annotations, metadata
    		// and the dispatcher.
    		DB db = (DB)super.clone();
    		
    		// The clone gets its own batch state, so the original's batch is untouched.
    		db.pStmtList_ = null;
    		// These fields are reset before cancelBatch because cancelBatch clears wrList_ and
    		// closes batchCon_. Left shared with the original, they would have the source DB's
    		// results wiped and its connection closed.
    		db.wrList_ = new LinkedList();
    		db.batchCon_ = null;
    		
    		// Given a clone of a DB, ensure the clone's
    		// batch gets cancelled.
    		db.cancelBatch();
    		
    		return db;
    	}
    	catch (CloneNotSupportedException ex)
    	{
			NoSQLLogger.logThrowable(logger__, ex);
    		throw new DBException(ex);
    	}
    }        
    
    /**
     * One row of SYSTOOLS.SYSJSON_INDEX. Each field maps to a column in COLUMNS order.
     */
    public static class IndexInfo
    {
    	public static final int INDEX_VERSION__ = 0;

    	public int id;
    	public String idxName;
    	public String collectionSchema;
    	public String collection;
    	public String field;
    	public String dataType;
    	int length;
    	String colName;
    	public int direction;
    	public int unique;
    	public String idxtype;
    	public int skipInvalid;

    	
    	/**
    	 * The temporal type names are matched ignoring case in getIndexInfoDetail, but
    	 * isArrayAllowed compares the no-array types with equals.
    	 */
    	public static String INDEX_COL_TYPE_NORMAL = "normal";
    	public static String INDEX_COL_TYPE_NORMAL_NOARRAY = "normal_na";
    	public static String INDEX_COL_TYPE_FUNCTION = "function";
    	public static String INDEX_COL_TYPE_FUNCTION_NOARRAY = "function_na";
    	public static String INDEX_COL_TYPE_ARRAY = "array";
    	public static String INDEX_COL_TYPE_SPARSE = "sparse";
    	public static String INDEX_COL_TYPE_FULLTEXT = "fulltext";
    	public static String INDEX_COL_TYPE_WORD = "word";
    	public static String INDEX_COL_TYPE_BUSINESS_TEMPORAL_START = "bustemporalstart";
    	public static String INDEX_COL_TYPE_SYSTEM_TEMPORAL_START = "systemporalstart";
    	public static String INDEX_COL_TYPE_BUSINESS_TEMPORAL_END = "bustemporalend";
    	public static String INDEX_COL_TYPE_SYSTEM_TEMPORAL_END = "systemporalend";
    	public static String INDEX_COL_TYPE_MARKER = "typemarker";



    	/**
    	 * Lists the same eleven columns as COLUMNS minus id, in the same order.
    	 */
    	private static final String UPDATES = "idxName=?,collection=?, field=?, dataType=?, "+
    		   "length=?, colName=?, direction=?, unique=?, idxtype=?, skipInvalid=?, collection_schema=?";
    	
    	/**
    	 * This order must match the ResultSet indexes read in init and the parameter order bound
    	 * in insert.
    	 */
    	static final String COLUMNS = "id, idxName, collection, field, dataType, length, colName, direction, unique, idxtype, skipInvalid, collection_schema";
	
    	/**
    	 * id is "default" so the database generates it, and insert reads it back. The 11 question
    	 * marks match the 11 bound values.
    	 */
    	private static final String VALUES_QMARK = "default,?,?,?,?,?,?,?,?,?,?,?";


    	/**
    	 * Where clause selecting one row by its id.
    	 */
    	private static final String PK = "id=?";

    	public void init(ResultSet rs) {
			try {
				
				// Columns are read by position, so the query must select COLUMNS in exactly that
				// order, with collection_schema twelfth.
				id = rs.getInt(1);
				idxName = rs.getString(2);
				collection = rs.getString(3);
				field = rs.getString(4);
				dataType = rs.getString(5);
				length = rs.getInt(6);
				colName = rs.getString(7);
				direction = rs.getInt(8);
				unique = rs.getInt(9);
				// A null idxtype in the row throws NullPointerException here instead of being
				// stored.
				idxtype = rs.getString(10).intern();
				skipInvalid = rs.getInt(11);
				collectionSchema = rs.getString(12);
				
			} catch (SQLException ex) {
				
		        NoSQLLogger.logThrowable(logger__, ex);
		        throw new DBException(ex);
			}
		}
    	
		/**
		 * The no-array variants ("normal_na", "function_na") are the only types that return false.
		 */
		public boolean isArrayAllowed() {
    		// only scalar index cannot support arrays now
    		// so return true if array is allowed
			if (INDEX_COL_TYPE_NORMAL_NOARRAY.equals(idxtype)
					|| INDEX_COL_TYPE_FUNCTION_NOARRAY.equals(idxtype)) {
    			return false;
			}
    		// Any other value, including null or a no-array type spelled in another case, allows
    		// arrays.
    		return true;
		}   
    	
		public void insert(DB db, Connection con) {
	        StringBuilder sb = new StringBuilder();
	        // SELECT FROM FINAL TABLE returns the generated id in the same round trip as the
	        // insert.
	        sb.append("SELECT ").append("ID").append(" FROM FINAL TABLE (")
	          .append("INSERT INTO SYSTOOLS.SYSJSON_INDEX(")
	          .append(COLUMNS)
	          .append(") VALUES (")
	          .append(VALUES_QMARK).append("))");
			// The eleven values are bound in COLUMNS order after id, with length, direction,
			// unique and skipInvalid passed as boxed ints.
			ResultSet rs = DBData.queryResults(db, con, sb.toString(), idxName, collection, field, 
							dataType, length, colName, direction, unique, idxtype, skipInvalid, collectionSchema);
			try {
				// The single inserted row is assumed present, and its id is copied back into this
				// object.
				rs.next();
				// After the insert, this object carries the generated id, so the caller can refer
				// to the new row by it.
				id = rs.getInt(1);
				rs.close();
			} catch (SQLException ex) {
		        NoSQLLogger.logThrowable(logger__, ex);
		        throw new DBException(ex);
			}
		}
    
    }
    
    /**
     * Gets the list of current indexes in this database.
     * 
     */
    public List<IndexInfo> getIndexInfoDetail()
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "getIndexInfoDetail");
		}
		
		// A null selection returns every row, temporal side indexes included, unlike
		// getIndexInfo(), which excludes them.
		return getIndexInfoDetail( null );
    }


    /**
     * Gets the list of current indexes in this database
     * that match the selection.
     * 
     */
    public List<IndexInfo> getIndexInfoDetail(DBObject selectObj)
    {
    	return getIndexInfoDetail(selectObj, null);
    }

    public List<IndexInfo> getIndexInfoDetail(DBObject selectObj, Connection con)
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "getIndexInfoDetail", selectObj);
		}
		
    	// A connection passed in by the caller is closed here as well, so it cannot be reused
    	// afterwards.
    	if (con == null)
    		con = this.ds_.getConnection();
    	
        // The query always uses the bound schema. Filtering by name, key, ns and the rest happens
        // in memory below, so every index row of the schema is read on each call.
        List<IndexInfo> idxList =  DBData.queryIndexInfo(this, con, tableSchema_, null);
        try
        {
        	con.close();
        }
        catch (SQLException ex)
        {
			NoSQLLogger.logThrowable(logger__, ex);
        	throw new DBException(ex);
        }
        
    	// With no selection, everything is returned, including temporal side indexes. With any
    	// selection, side indexes are dropped unless includeSideIndex is true.
    	if (selectObj==null || selectObj.size()==0)
    		// return the whole index list regardless of side indexes
    		return idxList;

    	// A new list is returned, but it holds the same IndexInfo objects as idxList.
    	List<IndexInfo> selectList = new ArrayList<IndexInfo>(); 
    	//modify the contents for selected fields
    	IndexInfo dii = null;
    	// temp values
    	String fullname = null;
    	String schema = null;
    	String cname = null;
    	// handle the selection
    	Set<Map.Entry<String,Object>> selfields = null;
    	// values on each element
    	boolean  isgood = true;
    	// initialize with false
    	boolean includeSide = false;
    	// only return value param
    	for(int i = 0; i < idxList.size(); i++) {
    		// Each selection field can only clear isgood, so every given field must match.
    		// includeSide is never reset per row, but its value comes only from the selection and
    		// is the same for every row.
    		isgood = true;
    		dii = idxList.get(i);
    		selfields = selectObj.entrySet(); 
    		for(Map.Entry<String,Object> selfield : selfields){ 
    			// handle each of the select fields
    			if ( selfield.getKey().equals("name")) {
    				if ( selfield.getValue() instanceof String ) {
    					String comp = (String)selfield.getValue();
    					// A null idxName is the implicit primary-key index. It matches the names
    					// "_id" and "_id_".
    					if ( dii.idxName == null) {
    						if ( !(comp.equals("_id")  || comp.equals("_id_")) ){
    							isgood=false;
    						}
    					} else if ( !(comp.equals(dii.idxName)) ) {
    						isgood=false;
    					}
    				} else {
    					// not the same type
    					// no match
    					isgood=false;
    				}
    			} else if ( selfield.getKey().equals("key")) {
    				// A key of _id or _id_ matches only a row whose field is ID. Any other key is
    				// compared with the field exactly, case included.
    				if ( selfield.getValue() instanceof String ) {
    					String comp = (String)selfield.getValue();
    					// Special case for _id_ handling.
    					if ( comp.equals("_id") || comp.equals("_id_") )
    					{
    						// Ensure that the field selector is 
    						// referring to the DB2 ID column, for _id_.
    						if ( !dii.field.equals("ID") )
    						{
    							// No match.
    							isgood=false;
    						}
    					}
    					else if ( !(comp.equals(dii.field))) {
    						isgood=false;
    					}
    				} else {
    					// not the same type
    					// no match
    					isgood=false;
    				}
    			} else if ( selfield.getKey().equals("ns")) {
    				if ( (selfield.getValue() != null) && (selfield.getValue() instanceof String) ){
    					fullname = (String)selfield.getValue();
    					int namepos = fullname.indexOf(".");
    					schema = tableSchema_;
    					cname = fullname;
    					// "ns" is split at the first dot, and a name with no dot uses the current
    					// schema. For example, "s.a.b" gives schema "s" and collection "a.b". The
    					// schema compare ignores case, but the collection compare does not.
    					if (namepos > 0) {
    						schema = fullname.substring(0,namepos);
    						cname = fullname.substring(namepos+1);
    					}
    					if ( !(schema.toLowerCase().equals(dii.collectionSchema.toLowerCase())) ) {
    						isgood=false;
    					}
    					if ( !(cname.equals(dii.collection)) ) {
    						isgood=false;
    					}
    				} else {
    					// not the same type
    					// no match
    					isgood=false;
    				}
    			} else if ( selfield.getKey().equals("schema")) {
    				if ( selfield.getValue() instanceof String ) {
    					// Both sides are lower-cased, so a selection of TEST matches a stored
    					// test.
    					if ( !((String)selfield.getValue()).toLowerCase().equals(dii.collectionSchema.toLowerCase()) ) {
    						isgood=false;
    					}
    				} else {
    					// not the same type
    					// no match
    					isgood=false;
    				}
    			} else if ( selfield.getKey().equals("id")) {
    				// Only an Integer id can match, so a Long 3 or a Double 3.0 never does.
    				if ( selfield.getValue() instanceof Integer ) {
    					if ( ((Integer)selfield.getValue()).intValue() != dii.id ) {
    						isgood=false;
    					}
    				} else {
    					// not the same type
    					// no match
    					isgood=false;
    				}
    			} else if ( selfield.getKey().equals("unique")) {
    				// Example with a stored unique of 2: {unique: 1} fails, while {unique: true}
    				// and {unique: "true"} match.
    				boolean unique = true;
    				if ( dii.unique == 0 ) {
    					unique = false;
    				}
    				// "unique" is accepted as Integer (exact match with the stored int), as
    				// Boolean, or as String ("true"/"false"), compared against a stored value that
    				// is non-zero.
    				if ( selfield.getValue() instanceof Integer ) {
    					if ( ((Integer)selfield.getValue()).intValue() != dii.unique ) {
    						isgood=false;
    					}
    				} else if ( selfield.getValue() instanceof Boolean ) {
    					if ( ((Boolean)selfield.getValue()).booleanValue() != unique ) {
    						isgood=false;
    					}
    				} else if ( selfield.getValue() instanceof String ) {
    					if ( Boolean.parseBoolean((String)selfield.getValue()) != unique ) {
    						isgood=false;
    					}
    				} else {
    					// not the same type
    					// no match
    					isgood=false;
    				}
    			} else if ( selfield.getKey().equals(DB.INCLUDE_SIDEINDEX)) {
    				// Other value types leave includeSide false. This key never excludes a row by
    				// itself.
    				if ( selfield.getValue() instanceof Integer ) {
    					includeSide = ((Integer)selfield.getValue()).intValue() != 0;
    				} else if ( selfield.getValue() instanceof Boolean ) {
    					includeSide = ((Boolean)selfield.getValue()).booleanValue() ;
    				} else if ( selfield.getValue() instanceof String ) {
    					includeSide = Boolean.parseBoolean((String)selfield.getValue());
    				}
    			} else {
    				// invalid request
    				DBException dbe = new DBException("Invalid selection on key: "+selfield.getKey());
    				NoSQLLogger.logThrowable(logger__, dbe);
    				throw dbe;
    			}
    		}
    		
    		// check includeSideIndex flag
    		if ( !includeSide &&
    				( dii.idxtype.equalsIgnoreCase(DB.IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_START) ||
    					dii.idxtype.equalsIgnoreCase(DB.IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_END) ||
		    			dii.idxtype.equalsIgnoreCase(DB.IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_START) ||
		    			dii.idxtype.equalsIgnoreCase(DB.IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_END) ) ) {
    			// just ignore it
    			isgood = false;
    		}
    		
    		// The side-index check runs after all fields, so a row that matched by name is still
    		// dropped when it is a temporal side index and includeSide is false.
    		if ( isgood ) {
    			// add it to the selectlist
    			selectList.add(dii);
    		}
    	}
    	
    	return selectList;   	
    }
    
    
    
    /**
     * Gets the list of current indexes in this database,
     * excluding side indexes.
     * 
     * @return list of index documents
     */
    public List<DBObject> getIndexInfo()
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "getIndexInfo");
		}
		
		// The default listing asks to exclude temporal side indexes.
		return getIndexInfo( new BasicDBObject(INCLUDE_SIDEINDEX, Boolean.valueOf(false)) );
    }
    
    /**
     * Gets the list of current indexes in this database
     * that match the selection.
     * 
     * @return list of index documents
     */
    public List<DBObject> getIndexInfo(DBObject selectObj)
    {
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "getIndexInfo", selectObj);
		}
     	// Passing null or an empty selection here returns side indexes too, since only a non-empty
     	// selection applies the side-index filter.
     	List<IndexInfo> idxList = this.getIndexInfoDetail(selectObj);

    	return populateIndexInfo(idxList);
    }
    
    
    static ArrayList<DBObject> populateIndexInfo(List<IndexInfo> idxList) {
    	
    	// Null or empty input gives an empty list, never null.
    	ArrayList<DBObject> al = new ArrayList<DBObject>();
    	
    	if(idxList != null && idxList.size()>0){
    		for (int i=0; i<idxList.size(); i++){
    			// One document per IndexInfo row, each with a one-field key. For example, a row
    			// for field price with direction -1 and unique 1 in schema S, collection orders,
    			// gives {v: 0, _id: id, key: {price: -1}, ns: S.orders, name: idxName, unique:
    			// true, datatype, datalength, idxtype}.
    			BasicDBObject obj = new BasicDBObject( "v", 0);
    			obj.put("_id", Integer.valueOf(idxList.get(i).id));
    			// The primary key with no stored name is reported under the name and key "_id_".
    			if ((idxList.get(i).idxName == null ) && (idxList.get(i).field.equals("ID"))) {
        			obj.put("key", new BasicDBObject("_id_", Integer.valueOf(idxList.get(i).direction))); 
    			}
    			else {
    				obj.put("key", new BasicDBObject(idxList.get(i).field, Integer.valueOf(idxList.get(i).direction)));
        		}
    			obj.put("ns", idxList.get(i).collectionSchema + "." + idxList.get(i).collection);
    			if ((idxList.get(i).idxName == null) && (idxList.get(i).field.equals("ID"))) {
    				obj.put("name", "_id_");
    			}
    			else {
    				obj.put("name", idxList.get(i).idxName);
    			}
    			// Only a stored 1 counts as unique here, while the selection filter treats any
    			// non-zero value as unique.
    			obj.put("unique", Boolean.valueOf((idxList.get(i).unique == 1)));
    			// add to return object
    			obj.put("datatype", idxList.get(i).dataType);
    			// add to return object
    			obj.put("datalength", Integer.valueOf(idxList.get(i).length));
    			obj.put("idxtype", idxList.get(i).idxtype);
    			al.add(obj);
    		}
    	}
    	return al;
    }
    
    /**
     * Returns statistics for the current database.
     * @return statistics
     */
    public DBObject stats() {
        return stats(0);
    }
    
    /**
     * Returns statistics for the current database, using the specified scale factor.
     * @param scale a scale for how to represent data sizes
     * @return statistics
     */
	public DBObject stats(int scale)
    {
		DBObject match = new BasicDBObject();
        	// The match names the bound schema, so only this DB's collections are counted.
        	match.put("schema", tableSchema_);
    
       	  // Defaults to the current schema. stats() passes a scale of 0.
       	  return populateStatisticsInfo(getStatisticsForDB(this, match, true, null), scale);
    }

	public DBObject stats(int scale, DBObject match, DBObject selectStatisticsAttributes)
    {
		// An empty or null match falls back to the current schema.
		if (match == null || match.entrySet().isEmpty()) {
			// The replacement is a new object, so the caller's empty document is left unchanged.
			match = new BasicDBObject();
        	match.put("schema", tableSchema_);
		}
		
		return populateStatisticsInfo(getStatisticsForDB(this,match, true, selectStatisticsAttributes), scale);
    }
   
	public static ArrayList<DBObject> getStatisticsForCollections(DB db, boolean freshCount)
    {
	    // freshCount is passed through here, while the instance stats methods always ask for a
	    // fresh count. The rows go to the collection-level formatter with scale 1.
	    return DBCollection.populateStatisticsInfo(getStatisticsForDB(db, null, freshCount, null), 1);
    }
	
	/**
	 * A null match means no filter, so statistics are gathered for all collections. Any unknown
	 * key or non-String value throws.
	 */
	static ArrayList<DBCollectionStats> getStatisticsForDB(DB db, DBObject match, boolean freshCount, DBObject selectStatisticsAttributes) {
		// Later keys override earlier ones. {schema: A, ns: B.c} leaves schema B and collection c,
		// while {ns: c} sets only the collection and leaves the schema null.
		String schema = null;
		String collection = null;
		boolean isgood = true;
		
		// handle the selection
		Set<Map.Entry<String,Object>> selfields = null;
	
		// check the dbobject for schema and collection
		if (match != null && match.size()>0) {
			selfields = match.entrySet();
			// Each key is checked as it is read, so a bad value throws and names that key before
			// later keys are examined.
			for(Map.Entry<String,Object> selfield : selfields) { 
				// handle each of the select fields
				if ( selfield.getKey().equals("schema") ) {
					if ( (selfield.getValue() != null) && (selfield.getValue() instanceof String) ) {
						schema = (String)selfield.getValue();
						}
					else {
						// not the same type
						// no match
						isgood=false;
					}
				} else if ( selfield.getKey().equals("collection")) {
					if ( (selfield.getValue() != null) && (selfield.getValue() instanceof String) ){
						collection = (String)selfield.getValue();
					} else {
						// not the same type
						// no match
						isgood=false;
					}
				} else if ( selfield.getKey().equals("ns")) {
					if ( (selfield.getValue() != null) && (selfield.getValue() instanceof String) ){
						collection = (String)selfield.getValue();
						int pos = collection.indexOf(".");
						if (pos>0) {
							schema = collection.substring(0, pos);
							collection = collection.substring(pos+1);
						}
					} else {
						// not the same type
						// no match
						isgood=false;
					}
				} else {
					// invalid selection detected
					isgood = false;
				}
				if (!isgood) {
					throw new DBException("Invalid selection on key: "+selfield.getKey());
				}
			}
		}

	  return DBData.queryStatisticsInfo(db, null, schema, collection, freshCount, selectStatisticsAttributes);	
	}
	
	private DBObject populateStatisticsInfo(ArrayList<DBCollectionStats> statisticsDetails, int scale) {
		boolean isReady = true;
		if (!isReady) {
	        throw new DBException("Database statistics not available at this time");
	    }
	        
	    // The divider is computed but never used, so the values come out unscaled. For reference:
	    // scale 1 or 2 gives 1024, scale 3 gives 1048576, and any other value gives 1/1024.
	    double divider = 1.0/1024;
	    if (scale == 1) {
	    	divider =1024;
	    }
	    else if (scale == 2) {
	    	divider =1024;
	    }
	    else if (scale == 3) {
	    	divider =1024 * 1024;
	    }
	    
	    DBCollectionStats dcs = null;

        DBObject stato = new BasicDBObject();
        
        // Example: two collections with 3 and -1 indexes and 10 and 5 rows give collections 2,
        // indexes 3, objects 15.
        if ( (statisticsDetails != null) && (statisticsDetails.size()>0) ){
        	stato.put("collections", statisticsDetails.size());
        	int numindex = 0;
        	long rowcount = 0;
        	for(int i=0; i<statisticsDetails.size(); i++){
        		dcs = statisticsDetails.get(i);
        		// Negative counts are skipped, so unknown statistics do not reduce the totals.
        		if(dcs.getNumberOfIndexes()>0){
        			numindex += dcs.getNumberOfIndexes();
        		}
        		if(dcs.getRowcount()>0){
        			rowcount += dcs.getRowcount();
        		}
        	}
        	// objects is a long when statistics exist, but an Integer 0 when there are none.
        	stato.put("objects", rowcount);
        	stato.put("indexes", numindex);
        }
        else{
        	stato.put("collections", Integer.valueOf(0));
        	stato.put("indexes", Integer.valueOf(0));
        	stato.put("objects", Integer.valueOf(0));
        }
        
        // ok is always 1, so a schema without collections reports zeros rather than an error.
        stato.put("ok", Integer.valueOf(1));
        return stato;
	}
	
	AttributeAnnotations getAnnotation(String locator)
	{
		// Returns null both when the locator is unknown and when no annotations exist.
		if ( annotations_ != null && annotations_.size() > 0 )
			return annotations_.get(locator);
		
		return null;
	}
	
	void removeAttributeAnnotations(String locator)
	{
		if ( annotations_ != null && annotations_.size() > 0 )
		{
			if ( locator != null && locator.length() > 0 )
				annotations_.remove(locator);			
		}
	}
	
	void removeAllAttributeAnnotationsForPrefix(String prefix, boolean keepIndex)
	{
		// Keys are gathered first and removed after the scan, so the map is not changed while its
		// entry iterator is in use. The match is a plain startsWith, so prefix a.b also matches
		// a.bc.
		ArrayList<String> al = new ArrayList<String>();
		
		if ( annotations_ != null && annotations_.size() > 0 )
		{
			// A null or empty prefix removes nothing, rather than everything.
			if ( prefix != null && prefix.length() > 0 )
			{				
				Iterator<Map.Entry<String, AttributeAnnotations>> iter = annotations_.entrySet().iterator();
				while ( iter.hasNext() )
				{
					Map.Entry<String, AttributeAnnotations> entry = iter.next();
					
					// Remove all annotations for the given prefix.					
					if ( entry.getKey().startsWith(prefix) )
					{
						if ( ! keepIndex )
							al.add(entry.getKey());
						else
						{
							// Keep entries without annotations and
							// entries whose type marker source is 3.
							AttributeAnnotations anno = entry.getValue();
							
							// A null annotation counts as kept. A type-marker source of 3 is also
							// kept.
							if ( anno != null && anno.getDataTypeMarkerSource() != 3 )
							{
								al.add(entry.getKey());
							}
						}
					}
				}
				
				// Remove all annotations for that prefix.
				for ( int i=0; i<al.size(); i++ )
					annotations_.remove(al.get(i));
			}
		}
	}
	
	void updateAnnotation(String locator, String dataTypeName, int dataLength, int typeSource )
	{
		// The map is recreated if it is null. An existing annotation for the locator is updated in
		// place, so other holders of that object see the change.
		if ( annotations_ == null )
			annotations_ = new Hashtable<String, AttributeAnnotations>();
		
		if ( annotations_.get(locator) != null )
		{
			annotations_.get(locator).setDB2DataTypeFromTypeMarker(dataTypeName, dataLength, typeSource);
		}
		else
		{
			AttributeAnnotations aa = new AttributeAnnotations(locator);
			aa.setDB2DataTypeFromTypeMarker(dataTypeName, dataLength, typeSource);
			annotations_.put(locator, aa);
		}
	}
	
	void asyncExec(WriteResult wr)
	{
		// Queues the write result with the dispatcher that the pooled constructor created.
		try
		{
			// This can block when the dispatcher queue is full. An interrupt surfaces as
			// DBException.
			asyncDispatcher_.insert(wr);
		}
		catch (InterruptedException ex)
		{
			NoSQLLogger.logThrowable(logger__, ex);
			throw new DBException(ex);
		}
	}

	/**
	 * Synchronized like the transaction methods and resetDataSource, so it cannot run in the
	 * middle of a commit or a data source swap.
	 */
	synchronized void shutdown() throws InterruptedException
	{
	    if (batchCon_ != null)
	    {
	        // The batch connection is closed but not nulled.
	        DBData.close(batchCon_);  
	    }
	    
		if ( asyncDispatcher_ != null )
			asyncDispatcher_.stop();
		// The data source is shut down last, after its users (the batch and the async dispatcher)
		// have stopped.
		ds_.shutdown();
	}
	
	/**
	 * Synchronized with startTransaction, commit and rollback, so inactive_ and ds_ cannot change
	 * while the choice is made.
	 */
	synchronized void resetDataSource()
	{
		// While a transaction is swapped in, the pooled source is the one that gets reset; the
		// pinned single connection is left alone.
		if (inactive_ != null)
		{
			inactive_.reset();
		}
		else 
		{
			ds_.reset();
		}
	}
	
	/*
	 * Wait for any outstanding operations in the queue to finish.
	 * 
	 * While this method is running, other threads could be adding
	 * asynchronous requests that may interfere with what the API user
	 * is trying to accomplish. 
	 */
	public void waitQueue()
	{
		if ( logger__.isLoggable(Level.FINER) )
		{
			NoSQLLogger.enter(logger__, this, "waitQueue");
		}
		
		if ( asyncDispatcher_ == null )
			return;
		
		try
		{
			// The loop rechecks the count after every wake-up, so a spurious wake-up or a notify
			// while work remains goes back to waiting.
			Counter c = asyncDispatcher_.counter_.get();
			// The wait is on the counter's own monitor, so the dispatcher must notify on that same
			// object when the count changes.
			synchronized (c)
			{
				while ( c.queueCount_ != 0 ) c.wait();
			}
		}
		catch (InterruptedException ex)
		{
			NoSQLLogger.logThrowable(logger__, ex);
			throw new DBException(ex);
		}
	}
	
	
	public int getMaxBsonObjectSize()
	{
		// A fixed limit of 16 MiB (16 * 1024 * 1024).
		return 16777216;
	}
	
	/**
	 * This routine will read the NoSQL properties, looking for information about 
	 * cache provider classes.  Specifically, settings like:
	 * 
	 * nosql.cache.Provider=putNameOfCacheProviderClassHere (global)
	 * nosql.cache.Provider.<cn>=putNameOfCacheProviderClassHere
	 */
	protected void initCacheProviders()
	{
		// Every property is scanned. Only the key nosql.cache.Provider and keys starting with
		// nosql.cache.Provider. create providers, each stored under the key that getCollection
		// later looks up.
		Properties p = NoSQLProperties.getProperties();
		
		Set<Map.Entry<Object, Object>> set = p.entrySet();
		
		for (Map.Entry e : set)
		{
			String key = (String) e.getKey();
			
			if (key.equals("nosql.cache.Provider"))
			{
				// Global Cache Provider.
				String collection = GLOBAL_CACHE_PROVIDER_KEY;
				String providerName = p.getProperty(key).trim();
				
				try 
				{
					@SuppressWarnings("unchecked")
					Class clazz = Class.forName(providerName);
					// The class needs an accessible no-argument constructor. Any failure, from a
					// missing class to an error thrown by init, is printed to Debug.out and only
					// that provider is skipped, so a bad entry never stops the DB from being
					// built.
					CacheProvider cp = (CacheProvider)clazz.newInstance();
					
					// The global properties are the defaults, so a provider sees every nosql
					// setting through getProperty.
					Properties propsForThisCollection = new Properties(p);
					
					cp.init(propsForThisCollection);
					metaData_.cacheProviders_.put(collection, cp);
					
					Debug.out.println("Initialized global cache provider class "+providerName);					
	            }
				catch (Throwable t)
	            {
					Debug.out.println("Unable to load the global cache provider class "+providerName+". Error: "+t.getMessage());
	            }	
			}
			else if (key.startsWith("nosql.cache.Provider."))
			{
				// Per-collection key.
				String collection = key.substring("nosql.cache.Provider.".length()); 
				// Everything after the prefix becomes the key, so nosql.cache.Provider.TEST.orders
				// registers under TEST.orders.
				String providerName = p.getProperty(key).trim();
				
				try 
				{
					@SuppressWarnings("unchecked")
					Class clazz = Class.forName(providerName);
					CacheProvider cp = (CacheProvider)clazz.newInstance();
					
					// Example: nosql.cache.Timeout.TEST.orders=30 is copied into this provider's
					// own properties as nosql.cache.Timeout, and for this provider it shadows any
					// global nosql.cache.Timeout.
					Properties propsForThisCollection = new Properties(p);
					// User can provide a timeout value for this particular cache provider.
					String timeout = p.getProperty("nosql.cache.Timeout."+collection);
					// When no per-collection timeout exists, the inherited defaults are used.
					if (timeout != null)
						propsForThisCollection.put("nosql.cache.Timeout", timeout);
					
					cp.init(propsForThisCollection);
					metaData_.cacheProviders_.put(collection, cp);
					
					Debug.out.println("Initialized cache provider class "+providerName+" for collection "+collection);
	            }
				catch (Throwable t)
	            {
					Debug.out.println("Unable to load cache provider class "+providerName+". Error: "+t.getMessage());
	            }
			}
		}
	}
}
