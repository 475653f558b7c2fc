package com.ibm.nosql.json.api;

import com.ibm.db2.jcc.DB2Statement;
import com.ibm.db2.jcc.DBHeterogeneousBatchUpdateException;
import com.ibm.nosql.json.cache.CacheProvider;
import com.ibm.nosql.json.conpool.SingleConnectionDataSource;
import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.FeatureSet;
import com.ibm.nosql.json.internal.MongoImport;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.internal.ProductLevel;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.json.util.AttributeAnnotations;
import com.ibm.nosql.json.util.ReadPreference;

import java.lang.ref.SoftReference;
import java.security.InvalidParameterException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Facade over one relational schema that stores JSON collections. It owns the data source, the
 * collection and statement caches, the index metadata, the insert batch state and the transaction
 * state for that schema.
 */
public class DB implements Cloneable {
	
	private static Logger logger__ = Log.getLogger();
	public static String DEFAULT_SCHEMA = "TEST";
	static String INCLUDE_SIDEINDEX = "includeSideIndex";
	
	private String user2_ = null;
	private String pass2_ = null;
	
    DBDataSource ds_;                                        // Data source that DB is bound to
    public FeatureSet featureSet_;                           // Support for driver features
    private DBDataSource inactive_ ;            // Inactive data source while transaction is in progress
    private transient boolean originalAutoCommit_;       // Initial autoCommit state before transaction was started
    // Statements are added to the batch
    private ArrayList pStmtList_ = null;
    private LinkedList<WriteResult> wrList_ = new LinkedList<WriteResult>(); // One placeholder WriteResult per batched statement
    private int batchCounter_ = 0;        // Number of statements in the batch
    private boolean inBatch_ = false;
    Connection batchCon_ = null;
    final transient DBMetaData metaData_ = new DBMetaData();   // Meta data used by all collection on this DB
    // A statement cache used by all DBDatas
    transient Hashtable<String, SoftReference<PreparedStatement>> statementCache_ = new Hashtable<String, SoftReference<PreparedStatement>>();         
    transient Hashtable<String, SoftReference<DBCollection>> collections_ = new Hashtable<String, SoftReference<DBCollection>>();           // A cache of all collections in the DB
    transient Hashtable<String, AttributeAnnotations> annotations_ = new Hashtable<String, AttributeAnnotations>() ;           // A cache of attribute annotations keyed by locator
    transient AsyncDispatcher asyncDispatcher_;      // Queue and thread used by all collections for asynchronous operations
    transient boolean inTransaction_;
    WriteConcern _concern = WriteConcern.JOURNAL_SAFE;    // Default WriteConcern for the DB
    ReadPreference _readPref; // Read Preference for the DB
    private String tableSchema_ = null;
        
    private boolean useNewJSONFunction = false;

    // current time settings
    transient String systemTime_;
    transient String businessTime_;

	private static final String GLOBAL_CACHE_PROVIDER_KEY = "~!global#@";
    
	// Bitmask for index direction
	static final int ID_DIRECTION_BITMASK_DESC = 0;
	static final int ID_DIRECTION_BITMASK_ASC = 1;
	static final int ID_DIRECTION_BITMASK_MULTI_TYPED_ID = 2;
	
	/**
	 * This is read once when the class loads. If the property is missing or not an integer,
	 * parseInt throws and the class cannot load.
	 */
	public static int caseSensitiveNames_ = Integer.parseInt(NoSQLProperties.getProperty("nosql.caseSensitiveNames"));
	public static final int NOT_SET = -1;
	public static final int NO = 0;
	public static final int YES = 1;
	
    DB(Connection con, String dbSchema) {
        ds_ = new DBDataSource(new SingleConnectionDataSource(con));
        
        if (dbSchema != null && dbSchema.length() > 0) {
        	tableSchema_ = dbSchema;
        } else {
            tableSchema_ = DEFAULT_SCHEMA;
        }
        
        loadIndexInfo(con);
        
        // Init cache providers for data caching
		initCacheProviders();

		try {
			featureSet_ = new FeatureSet(new ProductLevel(con.getMetaData()));
		} catch (SQLException ex) {
			NoSQLLogger.logThrowable(logger__, ex);
			throw new DBException(ex);
		}


    }

    DB(DataSource datasource, String schema) {
    	init(datasource, schema, null, null);
    }

    DB(DataSource dataSource, String schema, String user2, String pass2) {
    	init(dataSource, schema, user2, pass2);
	}

	void init(DataSource datasource, String schema, String user2, String pass2) {
    	ds_ = new DBDataSource(datasource);
    	
    	if (user2 != null) {
    		user2_ = user2;
    		pass2_ = pass2;
    	}
    	
        Connection con = ds_.getConnection(user2, pass2);
        try {            
            // tableSchema_ must be set before loadIndexInfo, because the index query is scoped to
            // it.
            if (schema != null && schema.length() > 0) {
            	tableSchema_ = schema;
            } else {
                tableSchema_ = DEFAULT_SCHEMA;
            }

            loadIndexInfo(con);

            featureSet_ = new FeatureSet(new ProductLevel(con.getMetaData()));
        } catch (SQLException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
			throw new DBException(ex);
		} finally {
            // The setup connection is always released, even if loading fails.
            DBData.close(con);
        }
        // start up the dispatch thread
        asyncDispatcher_ = new AsyncDispatcher();
        asyncDispatcher_.init(100, this);
        
		// Init cache providers for data caching
		initCacheProviders();
	}

    /**
     * Retrieves the relational schema into which this DB supports storage.
     * 
     * Any collections created on this DB will be stored in this schema. If no TF
     * schema is specified, the default schema will be used.
     * 
     * @return The TF schema name
     */    
    public String getName() {
        return tableSchema_;
    }

    public String getUserTableSchema() {
        return tableSchema_;
    }

    private void setUserTableSchema(String tschema) {
        if (tschema != null && tschema.length() > 0) {
        	if (caseSensitiveNames_ == NOT_SET) {
        		// When the mode is not set, the schema is folded to upper case. Otherwise it is
        		// kept as given after trimming.
        		tableSchema_ = tschema.trim().toUpperCase();
        	} else {
        		tableSchema_ = tschema.trim();
        	}        	
        } else {
        	tableSchema_ = tschema;
        }
    }

    // DB Commands
    // ***************
    /**
     * Executes the command "cmd" on this DB.
     * The command is specified by name in the given DBObject. Only the "create" command,
     * which creates a collection with the given name, is supported.
     * 
     * @param cmd A command.
     * @return A result from the command.
     */
    public DBObject command(DBObject cmd) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "command", cmd);
        }

        // create - creates a collection on this DB with this name
        String collectionName;
        if ( (collectionName = (String)cmd.get("create")) != null ){
            DBCollection coll = this.getCollection(collectionName);
            coll.createCollection(new BasicDBObject()); // BasicDBObject for options not yet supported
            return new BasicDBObject("ok", Integer.valueOf(1));
        }
        
        RuntimeException re = new RuntimeException(Messages.getText("TXT_0101",cmd.toString()));
        NoSQLLogger.logThrowable(logger__, re);
        throw re;
    }
    
    /**
     * Creates a collection with the given criteria.
     * 
     * @param name The name for the collection to be created
     * @param spec Options for the collection to be created
     * @return The new collection
     */
    public DBCollection createCollection(String name, DBObject spec){
    	if (logger__.isLoggable(Level.FINER)) { 
    		NoSQLLogger.enter(logger__, this, "createCollection", new Object[] {name, spec});
    	}

    	// Input validation for name
        if (name == null || name.length() == 0) {
            InvalidParameterException ipe = new InvalidParameterException("Collection name cannot be null or empty.");
            NoSQLLogger.logThrowable(logger__, ipe);
            throw ipe;
        }
        
        DBCollection c = this.getCollection(name);        
        c.createCollection(spec);
        
        return c;        
    }

    /**
     * Checks if a collection with name 'name' exists in this DB.
     * 
     * @param name Collection name to check for existence.
     * @return True if the collection exists in this database.
     */
    public boolean collectionExists(String name){      
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "collectionExists", name);
        }
    	
    	return collectionExists(tableSchema_, name);
    }

    /**
     * Checks if a collection with name 'name' exists in this DB.
     * 
     * @param dbschema Relational DB schema name of the DB containing the collection
     * @param name Collection name to check for existence.
     * @return True if the collection exists in this database.
     */
    public boolean collectionExists(String dbschema, String name){      
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "collectionExists", new Object[] {dbschema, name});
        }

    	PreparedStatement ps = null;
        Connection con = ds_.getConnection(getUser2(), getPass2());
        try {
	    	ps = con.prepareStatement(
            	    "SELECT ID,DATA FROM " + getFullName(dbschema, name) + " FETCH FIRST 1 ROWS ONLY");
	    	ResultSet rs = ps.executeQuery();
	    	rs.close();
	    	return true;
        } catch (SQLException ex) {
        	// SQLSTATE 42704: undefined object, so the collection does not exist
        	if ("42704".equals(ex.getSQLState()) || ex.getMessage().contains("42704")) {
        		return false;
        	} else {
	            NoSQLLogger.logThrowable(logger__, ex);
	            throw new DBException(ex);
	        }
        } finally {
            DBData.close(ps);
            DBData.close(con);
        }
    }

    /**
     * Executes the specified JavaScript. Not implemented.
     * @param code The JS script to run on the server.
     * @param args Function arguments.
     * @return The CommandResult of running the script.
     */
    public CommandResult doEval(String code, Object... args){
    	if (logger__.isLoggable(Level.FINER)) { 
    		NoSQLLogger.enter(logger__, this, "doEval", new Object[] {code, args});
    	}

    	UnsupportedOperationException uoe =
    		new UnsupportedOperationException("doEval is not implemented.");      
        NoSQLLogger.logThrowable(logger__, uoe);
        throw uoe;
    }

    /**
     * Executes the given JavaScript on the server.
     * @param code The JS script to run.
     * @param args Function arguments.
     * @return The return value of the function.
     */
    public Object eval(String code, Object... args){
    	if (logger__.isLoggable(Level.FINER)) { 
    		NoSQLLogger.enter(logger__, this, "eval", new Object[] {code, args});
    	}

    	CommandResult res = doEval(code, args);
    	res.throwOnError();
    	return res.get("retval");
    }
    
    /** Copies a mongo database
     * @param fromDSHost source server/ds
     * @param fromPort port number of source db
     * @param fromDBName database name to copy from
     * @return Status of the copy as an integer
     */
    public int copyMongoDatabase(String fromDSHost, int fromPort, String fromDBName) throws Exception {
    	if (logger__.isLoggable(Level.FINER)) { 
    		NoSQLLogger.enter(logger__, this, "copyMongoDatabase", new Object[]{fromDSHost, fromPort, fromDBName});
    	}
    	Connection targetConn = ds_.getConnection(getUser2(), getPass2());
    	try {
    		return MongoImport.importDatabase(fromDSHost, fromPort, fromDBName, null, null, targetConn, this);
    	} finally {
    		targetConn.close();
    	}
    }

    /** Copies a mongo database
     * @param fromDSHost source server/ds
     * @param fromPort port number of source db
     * @param fromDBName database name to copy from
     * @param user user name for the source db
     * @param pass password for the source db
     * @return Status of the copy as an integer
     */
    public int copyMongoDatabase(String fromDSHost, int fromPort, String fromDBName, String user, char[] pass) throws Exception {
    	if (logger__.isLoggable(Level.FINER)) { 
    		NoSQLLogger.enter(logger__, this, "copyMongoDatabase", new Object[]{fromDSHost, fromPort, fromDBName, user});
    	}
    	Connection targetConn = ds_.getConnection(getUser2(), getPass2());
    	try {
    		return MongoImport.importDatabase(fromDSHost, fromPort, fromDBName, user, pass, targetConn, this);
    	} finally {
    		targetConn.close();
    	}
    }

    /**
     * Retrieves a list of all the collections managed by this DB, stored in the DB's schema.
     * 
     * @return The set of collections as strings
     */
    public Set<String> getCollectionNames() {   
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "getCollectionNames");
        }

        Connection conn = ds_.getConnection(getUser2(), getPass2());
        try {
        	return DBData.getJSONTables(conn, tableSchema_, this);
        } catch (SQLException se) {
            NoSQLLogger.logThrowable(logger__, se);
            throw new DBException(se);
        } finally {
            try {
                conn.close();
            } catch (SQLException se) {
            }
        }
    }

    void loadIndexInfo(Connection con) {
    	// Load Index info from Meta Collection
        BasicDBObject indexInfo = new BasicDBObject();
        List<IndexInfo> idxList = DBData.queryIndexInfo(this, con, tableSchema_, null);
        for (IndexInfo idx : idxList) {
        	String fullname = getFullName(idx.collectionSchema, idx.collection);
        	BasicDBObject map = (BasicDBObject)indexInfo.get(fullname);
        	if (map == null) {
	        	map = new BasicDBObject();
	        	indexInfo.put(fullname, map);
        	} 
        	
        	// Create a BasicDBList to hold index objects for a collection/field combination
        	BasicDBList colList;
        	if ( (colList = (BasicDBList)map.get(idx.field)) == null) {
        		colList = new BasicDBList();
        		map.put(idx.field, colList);
        	}
        	// Interning makes repeated type strings share one instance.
        	idx.idxtype = idx.idxtype.intern();
        	colList.add(idx);
        }        
        metaData_.indexInfo_ = indexInfo;
    }

    void setConnection(Connection con) {
        ds_ = new DBDataSource(new SingleConnectionDataSource(con));
        // Cached collections for this DB may no longer be valid, so empty them
        collections_ = new Hashtable<String, SoftReference<DBCollection>>();
    }

    /**
     * Returns the collection with the given name.  The collection will be managed by
     * this DB.
     * 
     * @param name The name of the collection requested.
     * @return The collection with the name specified.
     */
    public DBCollection getCollection(String name) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "getCollection", name);
        }

        return getCollection(getUserTableSchema(), name);
    }

    /**
     * Returns the collection with the given name, caching it under the new schema.
     * 
	 * @param oldschema The DB schema name under which the collection may be cached
	 * @param newschema The DB schema name to be associated with this Collection
     * @param name The name of the collection requested.
     * @return The collection with the name specified.
     */
    DBCollection xupdateCollectionCache(String oldschema, String newschema, String name) {
    	// The lookup goes by the old schema key, but a newly built collection is stored under the
    	// new schema key. An entry still present under the old key is returned as it is.
    	synchronized (collections_) {
    		String fullname = oldschema + "." + name;
            SoftReference<DBCollection> sr = collections_.get(fullname);
            DBCollection c = null;
            if (sr == null) {
            	fullname = newschema + "." + name;
	            c = new DBCollection(this, newschema, name);
	            sr = collections_.get(fullname);
	            if (sr == null) {
	                sr = new SoftReference<DBCollection>(c);
	            }
	            CacheProvider cacheProvider = metaData_.cacheProviders_.get(fullname);
    			if (cacheProvider == null) {
    				// Try with the global cache
    				cacheProvider = metaData_.cacheProviders_.get(GLOBAL_CACHE_PROVIDER_KEY);
    			}
    			c.setCacheProvider(cacheProvider);
	            collections_.put(fullname, sr);
            } else {
            	c = (DBCollection)sr.get();
            	if (c == null) {
            		fullname = newschema + "." + name;
            		c = new DBCollection(this, newschema, name);
		            sr = new SoftReference<DBCollection>(c);
		            CacheProvider cacheProvider = metaData_.cacheProviders_.get(fullname);
	    			if (cacheProvider == null) {
	    				// Try with the global cache
	    				cacheProvider = metaData_.cacheProviders_.get(GLOBAL_CACHE_PROVIDER_KEY);
	    			}
	    			c.setCacheProvider(cacheProvider);
		            collections_.put(fullname, sr);	                
            	}
            }
            return c;
    	}
    }

    /**
     * Returns the collection with the given name.
     * 
	 * @param dbschema The DB schema name to be associated with this Collection
     * @param name The name of the collection requested.
     * @return The collection with the name specified.
     */
    public DBCollection getCollection(String dbschema, String name) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "getCollection", new Object[] {dbschema, name});
        }
        
        // Only this DB's own schema is accepted, compared without regard to case. A null or
        // different schema throws before the cache is touched.
        if (dbschema == null || !dbschema.equalsIgnoreCase(tableSchema_)) {
            throw new DBException(Messages.getText("TXT_0119", tableSchema_, dbschema));
        }
        
        String fullname;
    	synchronized (collections_) {
            fullname = dbschema + "." + name;
            if (user2_ != null) {
                // When a second user is set, the cache key carries that user name, so each user
                // gets its own DBCollection. For example, schema TEST, collection orders and user
                // u1 give the key "TEST.ordersu1". The cache provider lookup below uses this same
                // key, so a provider registered as "TEST.orders" is found only when no second user
                // is set.
                fullname = dbschema + "." + name + user2_;
            }
            // A SoftReference lets the garbage collector drop idle collections. A cleared
            // reference is treated like a cache miss, and the collection is rebuilt with its cache
            // provider.
            SoftReference<DBCollection> sr = collections_.get(fullname);
            DBCollection c = null;
            if (sr == null) {
	            c = new DBCollection(this, dbschema, name);
	            sr = new SoftReference<DBCollection>(c);
	            // Initialize cache provider if one has been registered
	            CacheProvider cacheProvider = metaData_.cacheProviders_.get(fullname);
    			if (cacheProvider == null) {
    				// Try with the global cache
    				cacheProvider = metaData_.cacheProviders_.get(GLOBAL_CACHE_PROVIDER_KEY);
    			}
    			c.setCacheProvider(cacheProvider);
	            collections_.put(fullname, sr);
            } else {
            	c = (DBCollection)sr.get();
            	if (c == null) {
            		c = new DBCollection(this, dbschema, name);
	            	sr = new SoftReference<DBCollection>(c);
		            // Initialize cache provider if one has been registered
		            CacheProvider cacheProvider = metaData_.cacheProviders_.get(fullname);
	    			if (cacheProvider == null) {
	    				// Try with the global cache
	    				cacheProvider = metaData_.cacheProviders_.get(GLOBAL_CACHE_PROVIDER_KEY);
	    			}
	    			c.setCacheProvider(cacheProvider);
		            collections_.put(fullname, sr);	                
            	}
            }
            return c;
    	}
    }

    /**
     * Returns a collection with a given name. The collection will be managed by this DB.
     * 
     * @param longName The name of the collection requested.
     * @return The collection
     */
    public DBCollection getCollectionFromString(String longName) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "getCollectionFromString", longName);
        }
        
        return getCollection(longName);
    }

    /**
     * This method drops all JSON collections from the DB.
     */
    public void dropAllCollections() {    
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "dropAllCollections");
        }
        
        Set<String> collectionNames = getCollectionNames();
        // clean up collections
        for (String key : collectionNames) {
            DBCollection col = getCollection(key);
            if (col != null) {
                try {
                    col.drop();
                    Debug.out.println("Collection: " + key + " was removed successfully");
                } catch (Exception ex) {
                    Debug.out.println("Could not remove collection  " + key + " due to:" );
                    Debug.out.println(ex.getMessage());
                }
            }
        }
        // Drop the remaining tables and triggers listed in the system catalog
        Connection con = null;
        try {
        	con = ds_.getConnection();
        	dropTablesFromSystemCatalog(con, tableSchema_);
        	dropTriggersFromSystemCatalog(con, tableSchema_);
        } finally {
        	DBData.close(con);
        }
    }
    
    // starts a batch execution
    // start a batch connection
    // use this DB as context starting a batch
     /**
      * Starts an insert batch.
      * @return {@link WriteResult}
      */
    public WriteResult startBatch() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "startBatch");
        }
        inBatch_ = true;
        if(batchCon_ == null) {
            batchCon_ = ds_.getConnection(getUser2(), getPass2());
        } else {
            try {
                if(batchCon_.isClosed()) {
                    batchCon_ = ds_.getConnection(getUser2(), getPass2());
                }
            } catch(SQLException sqe){
                // A failure while checking the old connection is reported as an error result, not
                // thrown. inBatch_ has already been set to true at this point.
                DBException dbe = new DBException("Error: Cannot Start a batch" + sqe.getMessage());
                return new WriteResult(this, new CommandResult(dbe), null);
            }
        }
        wrList_.clear();
        return WriteResult.SUCCESS__;
    }
    
    // adds statements to the PreparedStatements used in the batch
    /**
     * Add PreparedStatements to a list used for batch processing
     * @param pStmt The {@link java.sql.PreparedStatement PreparedStatement}
     */
    protected WriteResult addBatch(PreparedStatement pStmt) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "addBatch", pStmt);
        }
    	
        if (pStmtList_ == null) {
            pStmtList_ = new ArrayList();
        }
        pStmtList_.add(pStmt);
        batchCounter_++;
        // The placeholder at the same index as the statement is filled in by endBatch
        WriteResult wr = new WriteResult(this, null, null);
        wrList_.add(wr);
        return wr;
    }
    
    // check if a PreparedStatement is in the batch
    /**
     * Check to see if a specific PreparedStatement exists in the current batch
     * @param pStmt The {@link java.sql.PreparedStatement PreparedStatement}
     * @return  boolean
     */
    protected boolean isInBatch(PreparedStatement pStmt) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "isInBatch", pStmt);
        }
    	
        if (pStmtList_ == null) {
            return false;
        }
        if (pStmtList_.contains(pStmt)) {
            return true;
        }
        return false;
    }
   
    // execute a batch
    /**
     * Executes the batch started and added with startBatch
     * @return {@link WriteResult}
     */
    public WriteResult endBatch() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "endBatch");
        }
        
        DB2Statement stmt = null;
            try {
                // There must be both a startBatch call and at least one addBatch call. Otherwise
                // an error result is returned and nothing is executed.
                if(pStmtList_ == null || inBatch_ == false) {
                    DBException dbe = new DBException("Error: Nothing in the batch to execute");
                    return new WriteResult(this, new CommandResult(dbe), null);
                }
                stmt = (DB2Statement)batchCon_.createStatement();                
                try {
                	stmt.addDBBatch(pStmtList_);
                	stmt.executeBatch();
                	int[][] updateCounts = stmt.getHeterogeneousBatchUpdateCounts();
                	for (int i = 0; i < updateCounts.length; i++) {
                		wrList_.get(i).setCommandResult(CommandResult.SUCCESS__);
                	}
                } catch (BatchUpdateException buex) { 
                	// The driver is expected to throw its heterogeneous batch exception. The
                	// per-statement update counts are copied into the returned result instead of
                	// being thrown.
                	int[][] returnCounts = ((DBHeterogeneousBatchUpdateException)buex).getHeterogeneousBatchUpdateCounts();
                	CommandResult cr = new CommandResult(buex);
                	cr.setBatchUpdateCounts(returnCounts);
                	for (int i = 0; i < returnCounts.length; i++) {
                		for (int j = 0; j < returnCounts[i].length; j++) {
                			DBException dbe = new DBException("The status of statement = " + i + " data element = " + j + " = " + returnCounts[i][j]);
                			wrList_.get(i).setCommandResult(new CommandResult(dbe));
                		}
                	}
                	WriteResult wr = new WriteResult(this, cr, getWriteConcern());
                	return wr;
                }
            } catch (Exception e) {
                DBException dbe = new DBException("Error: " + e.getMessage());
                return new WriteResult(this, new CommandResult(dbe), null);
            } finally {
                try {
                    if(stmt != null) {
                        stmt.close();
                    }
                    for (WriteResult wr : wrList_) {
                        wr.markDone();
                    }
                    // The batch is cancelled on every path, success or failure. This closes the
                    // statements and the batch connection, so the next batch must call startBatch
                    // again.
                    cancelBatch();
                } catch (Exception e) {
                    DBException dbe = new DBException("Error: " + e.getMessage());
                    return new WriteResult(this, new CommandResult(dbe), null);
                }
            }
            return WriteResult.SUCCESS__;		
    }
   
    // cancel a batch
    // clean up
    /**
     * Cancels the batch started with startBatch
     * @see #startBatch()
     */
    public void cancelBatch() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "cancelBatch");
        }
        inBatch_ = false;
        if(pStmtList_ != null) {
            Iterator i = pStmtList_.iterator();
            while(i.hasNext()) {
                PreparedStatement ps = (PreparedStatement)i.next();
                try {
                    ps.clearBatch();
                    ps.close();
                } catch(SQLException sqe) {}            
            }
            pStmtList_.clear();
            // Cached statements were prepared on batchCon_, which is closed just below, so the
            // cache is emptied with it.
            statementCache_.clear();
        }
        batchCounter_ = 0;
        wrList_.clear();
        try {
            if(batchCon_ != null) {
                batchCon_.close();
            }
            batchCon_ = null;
        } catch(SQLException sqe){
        	if (logger__.isLoggable(Level.FINER)) { 
                NoSQLLogger.logAtLevelFiner(logger__, this, "cancelBatch", sqe.getMessage());
            }
        }
    }  
    // checks to see if this DB is in a batch
    protected boolean inBatch() {
        return inBatch_;
    }
    
    /**
     * Get a cached statement, or add a new one and return it
     * @param sql SQL statement
     * @return  PreparedStatement
     * @throws SQLException
     */
    protected PreparedStatement getStatement(String sql) throws SQLException {
        PreparedStatement ps = null;
        SoftReference sr = null;
        if (statementCache_ == null) {
        	statementCache_ = new Hashtable<String, SoftReference<PreparedStatement>>();
        }
        sr = (SoftReference) statementCache_.get(sql);
        if (sr == null) {
            // initalize the prepared statement
            ps = batchCon_.prepareStatement(sql);
            sr = new SoftReference<PreparedStatement>(ps);            
            statementCache_.put(sql, sr);
            return ps;         
        }
        Object o = sr.get();
        if (o == null) {
            // the cached statement was reclaimed, so prepare it again
            ps = batchCon_.prepareStatement(sql);
            statementCache_.put(sql, new SoftReference<PreparedStatement>(ps));
            return ps;
        }
        return (PreparedStatement) o;
    }
    
    /**
     * Starts a transaction on this DB.
     * 
     * Transactions last until commitTransaction() or rollbackTransaction() are called.
     * Unless the DB is bound to a single connection, a new connection is created to bind
     * the transaction to.
     */
    public synchronized void startTransaction() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "startTransaction");
        }
        
        try {
        	// With a pooled source, the transaction is pinned to one connection. The pool is
        	// parked in inactive_, and ds_ becomes a single-connection source. A single-connection
        	// wrapper parked earlier is reused by swapping, so no new wrapper object is created.
        	if (ds_.isSingleConnection() == false) {
                Connection con = ds_.getConnection(getUser2(), getPass2());

                // new connection for the transaction: use active/inactive respectively
                if (inactive_ != null && inactive_.isSingleConnection() == true) {
                    DBDataSource temp = ds_;
                    ds_ = inactive_;
                    inactive_ = temp;
                    ds_.setConnection(con);
                } else {
                    inactive_ = ds_;
                    ds_ = new DBDataSource(new SingleConnectionDataSource(con));
                }
            } else if (inactive_ == null) {
                // single connection saves auto commit setting once, so keep it intact
                originalAutoCommit_ = ds_.getConnection().getAutoCommit();
            }
            ds_.getConnection().setAutoCommit(false);
            inTransaction_ = true;
        } catch (SQLException ex) {
        	NoSQLLogger.logThrowable(logger__, ex);
			throw new DBException(ex);
		}
    }
    
    /**
     * Commits the transaction on this connection.
     * 
     */
    public synchronized void commitTransaction() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "commitTransaction");
        }
    	
		// Commit needs a single-connection source. After startTransaction on a pool this holds,
		// because ds_ was swapped. Without a started transaction, a pooled DB throws TXT_0157.
		boolean isSingle = ds_.isSingleConnection();
        if (isSingle == true) {
            try {
                Connection con = ds_.getConnection(getUser2(), getPass2());
                try {
                    con.commit();
                } finally {
                    // A non-null inactive_ means startTransaction swapped out a pool. The pinned
                    // connection is closed and the pool becomes active again. This runs in
                    // finally, so a failed commit still restores the pool.
                    if (inactive_ != null) {
                        DBData.close(con);
                        ds_ = inactive_;
                        inactive_ = null;
                    } else if (con.getAutoCommit() != originalAutoCommit_) {
                        con.setAutoCommit(originalAutoCommit_);
                    }
                    inTransaction_ = false;
                }
            } catch (SQLException ex) {
            	NoSQLLogger.logThrowable(logger__, ex);
    			throw new DBException(ex);
    		}
        } else {
            IllegalStateException ise = new IllegalStateException(Messages.getText("TXT_0157"));
            NoSQLLogger.logThrowable(logger__, ise);
            throw ise;
        }
    }

    /**
     * Rolls back the transaction on this connection.
     * 
     */
    public synchronized void rollbackTransaction() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "rollbackTransaction");
        }
        
		boolean isSingle = ds_.isSingleConnection();
		if (isSingle == true) {    		
            try {
                Connection con = ds_.getConnection(getUser2(), getPass2());
                try {
                    con.rollback();
                } finally {
                    if (inactive_ != null) {
                        DBData.close(con);
                        ds_ = inactive_;
                        inactive_ = null;
                    } else if (con.getAutoCommit() != originalAutoCommit_) {
                        con.setAutoCommit(originalAutoCommit_);
                    }
                    inTransaction_ = false;
                }
            } catch (SQLException ex) {
            	NoSQLLogger.logThrowable(logger__, ex);
    			throw new DBException(ex);
    		}
        } else {
            IllegalStateException ise = new IllegalStateException(Messages.getText("TXT_0157"));
            NoSQLLogger.logThrowable(logger__, ise);
            throw ise;
        }
    }

    /**
     * This is true only for transactions that swapped out a pool. It does not read inTransaction_.
     */
    boolean isInTransaction() {
        return inactive_ != null;
    }

    /**
     * Sets the value for autocommit. When running against a single connection the
     * value of autoCommit is saved and restored when the transaction is finished.
     * 
     * @param autoCommit new autoCommit flag value
     */
    public void setAutoCommit(boolean autoCommit) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "setAutoCommit", autoCommit);
        }

        boolean isSingle = ds_.isSingleConnection();
		if (isSingle == true) {
			try {
                ds_.getConnection(getUser2(), getPass2()).setAutoCommit(autoCommit);
            } catch (SQLException ex) {
            	NoSQLLogger.logThrowable(logger__, ex);
    			throw new DBException(ex);
            }
        } else {
            IllegalStateException ise = new IllegalStateException(Messages.getText("TXT_0157"));
            NoSQLLogger.logThrowable(logger__, ise);
            throw ise;
        }
    }

    /**
     * Gets the autoCommit flag
     */
    public boolean getAutoCommit() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "getAutoCommit");
        }
        
        boolean isSingle = ds_.isSingleConnection();
		if (isSingle == true) {
			try {
                return ds_.getConnection(getUser2(), getPass2()).getAutoCommit();
            } catch (SQLException ex) {
            	NoSQLLogger.logThrowable(logger__, ex);
				throw new DBException(ex);
			}
        } else {
            IllegalStateException ise = new IllegalStateException(Messages.getText("TXT_0157"));
            NoSQLLogger.logThrowable(logger__, ise);
            throw ise;
        }
    }
     /**
      * Method to set the WriteConcern for the DB instance.
      * @param concern The concern level to be set.
      */
    public void setWriteConcern(WriteConcern concern) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "setWriteConcern", concern);
        }
    	
        if (concern == null) {
        	IllegalArgumentException iae = new IllegalArgumentException();
        	NoSQLLogger.logThrowable(logger__, iae);
            throw iae;
        }

        _concern = concern;
    }
    
     /**
      * Gets the WriteConcern for this DB.
      * @return The WriteConcern for this DB
      */
    public WriteConcern getWriteConcern() {
        return _concern;
    }

     /**
      * Method to set the ReadPreference for the DB instance.
      * @param preference The ReadPreference level to be set.
      */
    public void setReadPreference(ReadPreference preference) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "setReadPreference", preference);
        }
    	
        _readPref = preference;
    }
    
     /**
      * Gets the ReadPreference for this DB.
      * @return The ReadPreference for this DB
      */
    public ReadPreference getReadPreference() {
        return _readPref;
    }

     /**
     * Method to drop the DB and the schema that belongs to it.
     * This method attempts to drop all of the collections in this DB and empty the collection cache. 
     * @return WriteResult status of the drop operation
     */
    public WriteResult dropDatabase() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "dropDatabase");
        }
    	
    	WriteResult wr = new WriteResult(this, DBData.buildCommandResult(null), getWriteConcern());
    	
    	// Drop all collections in this DB
    	Connection con = ds_.getConnection(getUser2(), getPass2());
    	try {
	    	Set<String> collectionNames = null;
	        try {
	        	collectionNames = DBData.getJSONTables(con, tableSchema_, this);
	        } catch (SQLException sqe) {
	            throw new DBException(sqe);
	        }
	        for (String key : collectionNames) {
	            DBCollection col = getCollection(key);
	            if (col != null) {
	            	try { 
	            		col.drop(con);
	            		Debug.out.println("Collection " + key + " was dropped successfully");
	            	} finally { 
	            		// Reload indexes after drop
	            		col.reloadIndexes(con);
	            		
	            	}
	            }
	        }
	
	        // Drop TF tables and triggers
		        dropTablesFromSystemCatalog(con, tableSchema_);
		        dropTriggersFromSystemCatalog(con, tableSchema_);
	                
            // Drop the schema of this DB
        	if (featureSet_.supportsDropSchema_) {
        		String sql = "DROP SCHEMA " + adjustSchema(tableSchema_) + " RESTRICT";

        		Debug.out.println(sql);
        		DBData.update(this, con, sql);
        		Debug.out.println("Schema " + tableSchema_ + " was dropped successfully");
        	}
    	} catch (DBException ex) {
    		wr = new WriteResult(this, DBData.buildCommandResult(ex), getWriteConcern());
    		NoSQLLogger.logThrowable(logger__, ex);
    		// SQLSTATE 42704 (undefined object) is tolerated, and the failure is only reported in
    		// the returned result. Other errors are thrown after the result is built.
    		if (!"42704".equals(ex.getSQLState())) {
    			throw ex;
    		}
    	} finally {
    		// The index metadata is reloaded after any drop attempt, so it matches the tables that
    		// actually remain.
    		try	{
    			// Reload all indexes after drop attempt
    			loadIndexInfo(con);
    		} finally { 
    			DBData.close(con);
    			try	{
    				// Synchronized reset of DataSource
    				resetDataSource();
    			} catch (Exception ex) {
    				Debug.out.println(ex.getMessage());
    			}
    		}
    	}
    	return wr;
    }
    
    /**
     * Method to drop the tables from System Catalog
     */
	private void dropTablesFromSystemCatalog(Connection con, String tableSchema) {
        Set<String> collectionNames = null;
        try {
	         collectionNames = DBData.getJSONTablesFromSystemCatalog(con, tableSchema, this);
	    } catch (SQLException sqe) {
	    	Debug.out.println("Could not get tables from System Catalog  due to:" );
    		Debug.out.println(sqe.getMessage());
	    }
        
        if (collectionNames != null) {
	        for (String key : collectionNames) {
	            DBCollection col = getCollection(key);
	            if (col != null) {
	            	try	{
	            		String sql = "DROP TABLE " + getFullName(tableSchema_, key);
	            		Debug.out.println(sql);
	            		DBData.update(this, con, sql);
	            		Debug.out.println("Table " + key + " was dropped successfully");
	            	} catch (Exception ex) {
	            		Debug.out.println("Could not remove table " + key + " due to:");
	            		Debug.out.println(ex.getMessage());
	            	}
	            }
	        }
        }
	}

    /**
     * Method to drop the triggers from System Catalog
     */
	private void dropTriggersFromSystemCatalog(Connection con, String tableSchema) {
        Set<String> collectionNames = null;
        try {
	         collectionNames = DBData.getTriggersForJSONTablesFromSystemCatalog(con, tableSchema_, this);
	    } catch (SQLException sqe) {
	    	 Debug.out.println("Could not get triggers from System Catalog  due to:" );
	    	 Debug.out.println(sqe.getMessage());
	    }         
        if (collectionNames != null) {
        for (String key : collectionNames) {
        	 if (key != null) {
            try	{
        		String sql = "DROP TRIGGER " + getFullName(tableSchema_, key);
        					
        		Debug.out.println(sql);
        		DBData.update(this, con, sql);
        					
        		Debug.out.println("Trigger " + key + " was dropped successfully");
        	} catch (Exception ex) {
        		Debug.out.println("Could not remove trigger " + key + " due to:");
        		Debug.out.println(ex.getMessage());
        	}
        }
      }
        }
    }

    /**
     * Method that sets the current time for system and business times for Time Travel queries
     * This method will execute the time travel if it is a transaction
     * Date format is YYYY-MM-DD-HH.MM.SS.FF
     * @param systemDate String.  Today's current date
     * @param businessDate String.  Current business date
     */
    public void timeTravel(String systemDate, String businessDate) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "timeTravel", new Object[] {systemDate, businessDate});
        }

    	// On a pooled source there is no fixed connection to set the special registers on, so the
    	// times are only stored in fields. On a single connection they are applied right away.
    	if (!ds_.isSingleConnection()) {
            systemTime_ = systemDate;
            businessTime_ = businessDate;
    	} else {
	        Connection con = ds_.getConnection(getUser2(), getPass2());
	        if (systemDate != null) {
	        	// Single quotes are doubled so the value stays inside the SQL string literal. For
	        	// example, a'b becomes 'a''b'.
	        	DBData.update(this, con, "SET CURRENT TEMPORAL SYSTEM_TIME '" + systemDate.replace("'", "''") + "'");
	        } else {
	        	DBData.update(this, con, "SET CURRENT TEMPORAL SYSTEM_TIME NULL");
	        }
	            
	        if (businessDate != null) {
	        	DBData.update(this, con, "SET CURRENT TEMPORAL BUSINESS_TIME '" + businessDate.replace("'", "''") + "'");
	        } else {
	        	DBData.update(this, con, "SET CURRENT TEMPORAL BUSINESS_TIME NULL");
	        }
    	}
    }

    /**
     * Method that sets the current time for system and business times for Time Travel queries
     * This method will execute the time travel if it is a transaction
     * @param systemDate Java Date Calendar.  Today's current date
     * @param businessDate Java Date Calendar.  Current business date
     */
    void timeTravelDate(Date systemDate, Date businessDate) {
        // Unlike timeTravel, this variant requires a single connection and throws TXT_0361
        // otherwise.
        if (!ds_.isSingleConnection()) {
        	IllegalStateException ise = new IllegalStateException(Messages.getText("TXT_0361"));
			NoSQLLogger.logThrowable(logger__, ise);
			throw ise;
        }
        
        Connection con = ds_.getConnection(getUser2(), getPass2());
        if (systemDate != null) {
            // java.sql.Date and Timestamp are bound as they are. Any other Date is converted to a
            // Timestamp with the same millisecond value.
            if (systemDate instanceof java.sql.Date || systemDate instanceof java.sql.Timestamp) {
            	DBData.update(this, con, "SET CURRENT TEMPORAL SYSTEM_TIME ?", systemDate);
            } else {
            	DBData.update(this, con, "SET CURRENT TEMPORAL SYSTEM_TIME ?", new java.sql.Timestamp(systemDate.getTime()));
            }
        } else {
        	DBData.update(this, con, "SET CURRENT TEMPORAL SYSTEM_TIME NULL");
        }
            
        if (businessDate != null) {
            if (businessDate instanceof java.sql.Date || businessDate instanceof java.sql.Timestamp) {
            	DBData.update(this, con, "SET CURRENT TEMPORAL BUSINESS_TIME ?", businessDate);
            } else {
            	DBData.update(this, con, "SET CURRENT TEMPORAL BUSINESS_TIME ?", new java.sql.Timestamp(businessDate.getTime()));
            }
        } else {
        	DBData.update(this, con, "SET CURRENT TEMPORAL BUSINESS_TIME NULL");
        }
    }   
    
    /**
     * Method that will execute an SQL UPDATE statement and return an integer value showing the number of rows 
     * affected by the SQL statement.
     * @param sql The SQL statement to be executed.
     * @param params One or more elements needed to complete the prepared statement contained in the sql parameter.
     * @return Integer showing the number of rows that the SQL statement affected.
     */
    public int sqlUpdate(String sql, Object... params) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "sqlUpdate", new Object[] {sql, params});
        }
        
    	Connection con = ds_.getConnection(getUser2(), getPass2());
    	try { 
    		return DBData.update(this, con, sql, params);
    	} finally {
    		DBData.close(con);
    	}
    }
    
    /**
     * Method that will execute an SQL SELECT statement and return a cursor over its results.
     * @param sql The SQL statement to be executed.
     * @param params One or more elements needed to complete the prepared statement contained in the sql parameter.
     * @return A cursor over the rows returned by the SQL statement.
     */
    public DBCursor sqlQuery(String sql, Object... params) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "sqlQuery", new Object[] {sql, params});
        }

    	SQLCursor cursor = new SQLCursor(this, sql, params);
        return cursor;
    }

    DB cloneDB() {
        try {
            DB db = (DB) super.clone();
            db.pStmtList_ = null;
            db.wrList_ = new LinkedList<WriteResult>();
            db.batchCon_ = null;
            db.statementCache_ = new Hashtable<String, SoftReference<PreparedStatement>>();
            db.cancelBatch();
            return db;
        } catch (CloneNotSupportedException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
			throw new DBException(ex);
		}
    }

    /**
     * Provides index information in the driver specific class format (IndexInfo) for all indexes.
     * @return the index details
     */
    public List<IndexInfo> getIndexInfoDetail() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "getIndexInfoDetail");
        }
        return getIndexInfoDetail(null);
    }
    
    public List<IndexInfo> getIndexInfoDetail(DBObject selectObj) {
    	return getIndexInfoDetail(selectObj, null);    	
    }
    
    /**
     * Provides index information in the detailed driver specific class (IndexInfo)  based on input selection.
     * @param selectObj needs to be a dbobject in this format
     * {
     *      "key1" : "value1"
     *      "key2" : "value2"
     * }
     * key may be any one or all of: name, key, ns, schema, id, unique, includeSideIndex 
     * @param con connection to use, or null to obtain one from the data source
     * @return an index detail object for matching indexes
     */
    public List<IndexInfo> getIndexInfoDetail(DBObject selectObj, Connection con) {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "getIndexInfoDetail", selectObj);
        }
    	
    	if (con == null) {
    		con = ds_.getConnection(getUser2(), getPass2()) ;
    	}
        List<IndexInfo> idxList = DBData.queryIndexInfo(this, con, tableSchema_, null); 
        try {
			con.rollback();
			con.close();
		} catch (SQLException ex) {
			NoSQLLogger.logThrowable(logger__, ex);
			throw new DBException(ex);
		}
        // With no filter, every index is returned, including temporal side indexes, because the
        // side-index filter below is skipped.
        if (selectObj == null || selectObj.size() == 0) {
            return idxList;
        }

        List<IndexInfo> selectList = new ArrayList<IndexInfo>();
    	// need to filter
        IndexInfo dii = null;
    	String fullname = null;
    	String schema = null;
    	String cname = null;
    	Set<Map.Entry<String, Object>> selfields = null;
       	boolean isgood = true;
       	boolean unique = true;
       	boolean includeSide = false;
        for (int i=0; i< idxList.size(); i++){
        	dii = idxList.get(i) ;
        	isgood = true;
    		selfields = selectObj.entrySet(); 
    		for (Map.Entry<String,Object> selfield: selfields) {
    			if (selfield.getKey().equals("name")) {
            		// this needs to be the field name of the idx
        			if (selfield.getValue() instanceof String) {
        				String comp = (String)selfield.getValue();
        				if (dii.idxName == null) { 
        					// unnamed index: only _id or _id_ match
        					if (!comp.equals("_id") && !comp.equals("_id_")) {
        						isgood = false;
        					}
        				} else {
	        				if (!comp.equals(dii.idxName)) {
	        					isgood = false;
	        				}
        				}
        			} else {
        				isgood = false;
        			}
        		} else if (selfield.getKey().equals("key")) {
        			// this needs to be the fieldname of the indexcolumn
        			if (selfield.getValue() instanceof String) {
        				String comp = (String)selfield.getValue();
    					if (comp.equals("_id") || comp.equals("_id_")) {
        					if (!dii.field.equals("ID"))  {
        						isgood = false;
        					}
        				} else {
	        				if (!comp.equals(dii.field)) {
	        					isgood = false;
	        				}
        				}
        			} else {
        				isgood = false;
        			}
        		} else if (selfield.getKey().equals("ns")) {
        			// fullname
        			if (selfield.getValue() ==null || !(selfield.getValue() instanceof String) ){
        				isgood = false;
        			} else {
	        			fullname = (String)selfield.getValue() ;
	        			// "TEST.orders" splits into schema TEST and collection orders. With no
	        			// dot, or with a dot in the first position, the whole string is the
	        			// collection name and the schema defaults to this DB's schema. The schema
	        			// compares without regard to case, the collection with case.
	        			int namepos = fullname.indexOf(".");
	        			schema = tableSchema_;
	        			cname = fullname;
	        			if (namepos > 0) {
	        				schema = fullname.substring(0, namepos);
	        				cname = fullname.substring(namepos+1);
	        			}
	        			if (!schema.toLowerCase().equals(dii.collectionSchema.toLowerCase())) {
	        				isgood = false;
	        			}
	        			if (!cname.equals(dii.collection)) {
	        				isgood = false;
	        			}
        			}
        		} else if (selfield.getKey().equals("schema")) {
        			// schema
        			if (selfield.getValue() instanceof String){
        				if (!((String)selfield.getValue()).toLowerCase().equals(dii.collectionSchema.toLowerCase())) {
        					isgood = false;
        				}
        			} else {
        				isgood = false;
        			}
        		} else if (selfield.getKey().equals("id")) { 
        			// id #
        			if (selfield.getValue() instanceof Integer) {
        				if (((Integer)selfield.getValue()).intValue() != dii.id) {
        					isgood = false;
        				}
        			} else {
        				isgood = false;
        			}
        		} else if (selfield.getKey().equals("unique")) {
        			// unique is true for any stored value other than 0. It is compared as an int
        			// for Integer input and as a boolean for Boolean or String input.
        			unique = true;
        			if (dii.unique==0) {
        				unique = false;
        			}
        			if (selfield.getValue() instanceof Integer) {	
	        			if (((Integer)selfield.getValue()).intValue() != dii.unique) {
	        				isgood = false;
	        			}
        			} else if (selfield.getValue() instanceof Boolean) {
        				if (((Boolean)selfield.getValue()).booleanValue() != unique) {
        					isgood = false;
        				}
        			} else if (selfield.getValue() instanceof String) {
        				if (Boolean.parseBoolean((String)selfield.getValue()) != unique) {
        					isgood = false;
        				}
        			} else {
        				isgood = false;
        			}
        		} else if (selfield.getKey().equals(INCLUDE_SIDEINDEX)) {
        			// the default includeSideIndex value is false
        			if (selfield.getValue() instanceof Integer) {	
        				includeSide = ((Integer)selfield.getValue()).intValue() != 0;
        			} else if (selfield.getValue() instanceof Boolean) {
        				//"includeSideIndex" : true
    					includeSide = ((Boolean) selfield.getValue()).booleanValue();
        			} else if (selfield.getValue() instanceof String) {
        				//"includeSideIndex" : "true"
        				includeSide = Boolean.parseBoolean((String)selfield.getValue());
        			}
    			} else {
    				// An unknown selection key is an error, not an ignored key.
    				DBException dbe = new DBException("Invalid selection on key: " + selfield.getKey()); 
    				NoSQLLogger.logThrowable(logger__, dbe);
        			throw dbe;
        		}
    		}
    		// if IncludeSideIndexes is false, 
    		// then filter out the BusTime_START, BusTime_End, SysTime_START, SysTime_END
    		if(!includeSide) {
    			if (dii.idxtype.equalsIgnoreCase(IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_START) 
    					|| dii.idxtype.equalsIgnoreCase(IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_END) 
    					|| dii.idxtype.equalsIgnoreCase(IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_START) 
    					|| dii.idxtype.equalsIgnoreCase(IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_END)) {
    				isgood = false;
    			}
    		}
    		if (isgood) {
    			selectList.add(dii);
    		}
        }
        return selectList;
    }

	public List <DBObject> getIndexInfo() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "getIndexInfo");
        }
		// Side indexes for temporal columns are hidden by default.
		return getIndexInfo(new BasicDBObject(INCLUDE_SIDEINDEX, false));
	}

    /**
     * Provides index information in the DBObject format based on input selection
     * information in the same format.  Note that you may select only on fields seen in the 
     * returned object.
     * @param selectObj needs to be a dbobject in this format
     * {
     *      "key1" : "value1"
     *      "key2" : "value2"
     * }
     * key may be any one or all of: name, key, ns, schema, id, unique, includeSideIndex 
     * @return a dbobject in list format containing the matching indexes
     */
	public List <DBObject> getIndexInfo(DBObject selectObj) {
		if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "getIndexInfo", selectObj);
        }
		List<IndexInfo> idxList = getIndexInfoDetail(selectObj);
		return populateIndexInfo(idxList);
	}
		

	
    static ArrayList <DBObject> populateIndexInfo(List <IndexInfo >idxList) {
        ArrayList<DBObject> al = new ArrayList<DBObject>();

        // need to build the dbobect from the adhoc object
        if (idxList != null && idxList.size() > 0 ) {
        	
            for (int i = 0; i < idxList.size(); i++){
	            // Version 2 matches IndexInfo.INDEX_VERSION__.
	            BasicDBObject obj = new BasicDBObject("v", new Integer(2));
	            obj.put("_id",new Integer(idxList.get(i).id));
	            // An unnamed index on column ID is reported under the name and key "_id_".
	            if (idxList.get(i).idxName == null && idxList.get(i).field.equals("ID")) {
		            obj.put("key", new BasicDBObject("_id_", new Integer(idxList.get(i).direction)));
	            } else {
		            obj.put("key", new BasicDBObject(idxList.get(i).field, new Integer(idxList.get(i).direction)));
	            }

	            obj.put("ns", idxList.get(i).collectionSchema + "." + idxList.get(i).collection);
	            if (idxList.get(i).idxName == null && idxList.get(i).field.equals("ID")) { 	
		            obj.put("name", "_id_");
	            } else {
		            obj.put("name", idxList.get(i).idxName);
	            }
	            // Only a stored value of 1 counts as unique.
	            obj.put("unique", new Boolean(idxList.get(i).unique == 1));
	            obj.put("datatype", idxList.get(i).dataType);
	            obj.put("datalength", new Integer(idxList.get(i).length));
	            obj.put("idxtype", idxList.get(i).idxtype);
	            
	            al.add(obj);
            }
        }
        return al;
    }
    
    /**
     * Method to retrieve the indexes and their associated collections for a defined scale. 
     * This returns a DBObect containing the number of collections, number of indexes, 
     * and number of objects.
     * @return DBObject made from a list of collection objects containing the cumulative data    
     */
   	public DBObject stats() {
   		return stats(0);
   	}
    
    /**
     * Method to retrieve the indexes and their associated collections for a defined scale. 
     * This returns a DBObect containing the number of collections, number of indexes, 
     * and number of objects.
     * @param scale size scale
     * @return DBObject made from a list of collection objects containing the cumulative data
     */
    public DBObject stats(int scale) {
    	DBObject match = new BasicDBObject();
    	match.put("schema", tableSchema_);
		DBObject result = populateStatisticsInfo((ArrayList)getStatisticsForDB(this,match, true, null), scale);
        return result;
    }
    
    /**
     * Method to retrieve the statistics and their associated collections for a defined scale. 
     * This returns a DBObect containing the number of collections, number of indexes, 
     * and number of objects based on the provided match criteria.
     * @param scale size scale
     * @param match the selection criteria (schema, collection or ns); defaults to this DB's schema
     * @param selectStatisticsAttributes the statistics attributes to retrieve, or null for all
     * @return DBObject made from a list of collection objects containing the cumulative data
     */
    public DBObject stats(int scale, DBObject match, DBObject selectStatisticsAttributes) {
    	// A null or empty match falls back to this DB's schema.
    	if (match == null || match.entrySet().isEmpty()) {
    		match = new BasicDBObject();
        	match.put("schema", tableSchema_);
    	}
    	return populateStatisticsInfo((ArrayList)getStatisticsForDB(this, match, true, selectStatisticsAttributes), scale);
    }

    /**
     * Populates the statistics information for all collections of a DB
     * @param freshCount - Whether to first update statistics before returning it
     * @return a dbobject in list format containing the statistics of the matching collections
     */
	public static ArrayList <DBObject> getStatisticsForCollections(DB db, boolean freshCount){
		ArrayList<DBObject> dbobjalist = DBCollection.populateStatisticsInfo(getStatisticsForDB(db, null, freshCount, null), 1) ;
		return dbobjalist;
	}

	/**
	 * If the selectStatisticsAttributes request is null (default) then every element is returned
	 * @param db
	 * @param freshCount
	 * @return
	 */
	static ArrayList <DBCollectionStats >  getStatisticsForDB(DB db, DBObject match, boolean freshCount, DBObject selectStatisticsAttributes) {
		String schema = null;
    	String collection = null;
    	boolean isgood = true;
    	if (match !=null && match.size() > 0){
    		Set<Map.Entry<String, Object>> selfields = match.entrySet(); 
    		for(Map.Entry<String,Object> selfield: selfields) {
    			if (selfield.getKey().equals("schema")) {
    				if (selfield.getValue() == null || !(selfield.getValue() instanceof String)) {
    					isgood = false;
    				} else {
	    				schema = (String) selfield.getValue();
    				}
    			} else if (selfield.getKey().equals("collection")) {
    				if (selfield.getValue() == null || !(selfield.getValue() instanceof String)) {
    					isgood = false;
    				} else {
	    				collection = (String) selfield.getValue();
    				}
    			} else if (selfield.getKey().equals("ns")) {
    				if (selfield.getValue() == null || !(selfield.getValue() instanceof String)) {
    					isgood = false;
    				} else {
	    				collection = (String) selfield.getValue();
	    				// "ns" is split at the first dot, the same way as in getIndexInfoDetail. A
	    				// "collection" entry seen after it overrides its collection part.
	    				int pos = collection.indexOf(".");
	    				if (pos >0) {
		    				schema = collection.substring(0, pos);
		    				collection = collection.substring(pos+1);
	    				}
    				}
    				
    			} else {
        			isgood = false;
    			}
	       		if (!isgood) {
	    			// Any key other than schema, collection or ns, or any non-String value, throws
	    			// TXT_0364.
	    			throw new DBException(Messages.getText("TXT_0364", selfield.getKey()));
	       		}
    		}
    	} 	
    	return (ArrayList <DBCollectionStats >) DBData.queryStatisticsInfo(db, null, schema, collection, freshCount, selectStatisticsAttributes);
	}
    
    /**
     * Aggregates the statistics information of the given collections into a single dbobject
     * @param statisticsDetails List DbCollectionStatistics
     * @param scale size scale
     * @return a dbojbect with the statistics 
     */
	private DBObject populateStatisticsInfo(ArrayList<DBCollectionStats> statisticsDetails, int scale){
        boolean isReady = true;
        if (!isReady) { 
        	throw new DBException(Messages.getText("TXT_0355"));
        }
    	double divider = 1/1024D;   	
    	if (scale==1){
    		divider = 1024;
    	} else if (scale==2){
    		divider = 1024; 
    	} else if (scale==3) {
    		divider = 1024*1024;
    	}
    	DBCollectionStats dcs = null;
    	DBObject stato = new BasicDBObject();
    	if (statisticsDetails != null && statisticsDetails.size() >0) {
			stato.put("collections", statisticsDetails.size());
    		// go through the entire list and aggregate up the totals
    		int numindex = 0;
    		long rowcount = 0;
    		for (int i=0; i < statisticsDetails.size(); i++){
    			dcs = statisticsDetails.get(i);
    			// Negative index and row counts are skipped, so they never reduce the totals.
    			if (dcs.getNumberOfIndexes() > 0) {
    				numindex += dcs.getNumberOfIndexes();
    			}
    			if (dcs.getRowcount() > 0){
    				rowcount += dcs.getRowcount();
    			}
    		}
			stato.put("objects", rowcount);
			stato.put("indexes", numindex);
    	} else {
			stato.put("collections", 0);
			stato.put("objects", 0);
			stato.put("indexes", 0);
    	}
    	stato.put("ok", 1);
    	return stato;
	}

    /** 
     * Method to retrieve annotations for some locator
     * @param locator the entireity of the JSA locator the key in the tables cache 
     * including the leading dollar sign and full path
     * @return
     */
	AttributeAnnotations getAnnotation(String locator) {
		if (annotations_ != null && annotations_.size() > 0 ) {
			return (AttributeAnnotations) annotations_.get(locator);
		}
		return null;
	}

	/** 
	 * Method to remove some overloading on the annotation info cache
	 * @param locator - full locator to remove including dollar sign and full path
	 */
	void removeAttributeAnnotations(String locator) {
		if (annotations_ != null && annotations_.size() > 0  && locator != null && locator.length() > 0 ) {
			annotations_.remove(locator);
		}
	}

	/**
	 * Method to remove all cached annotations for some prefix, for example $.name.last
	 * gets all annotations starting with this string so you can clear out the entire cache
	 * when you remove and restore an index, or rebuild the side index
	 * @param prefix
	 * @param keepIndex - set to true if you only want to remove the non-index markers on revalidate, false otherwise
	 */
	void removeAllAttributeAnnotationsForPrefix(String prefix, boolean keepIndex) {
		ArrayList<String> al = new ArrayList<String>();
		// Matching keys are collected first and removed afterwards, so the entry iterator is never
		// changed while it is in use.
		if (annotations_ != null && annotations_.size() > 0  && prefix != null && prefix.length() > 0 ) {
			Iterator <Map.Entry<String, AttributeAnnotations>> iter = annotations_.entrySet().iterator();
			Map.Entry<String, AttributeAnnotations> entry = null;
			
			while (iter.hasNext()) {
				entry = iter.next();
				if (entry.getKey().startsWith(prefix)) {
					if (!keepIndex) {
						al.add(entry.getKey());	
					} else {
						// 3: type marker originating from an index
						if (entry.getValue()!= null && entry.getValue().getDataTypeMarkerSource() != 3 ) {
							al.add(entry.getKey());
						}
					}
				}
			}
			for (int i=0; i < al.size(); i++) {
				annotations_.remove(al.get(i));
			}
		}
	}

	/** 
	 * Method to go into the annotations cache and set the data type recognized by deserialize
	 * @param locator : Full locator including dollar sign and all prefixes, this is the key of the cachace
	 * @param dataTypeName  : data type name recognized in DB$Object
	 * @param dataLength   : length of data -1 for default or leave empty
	 * @param typeSource   : source of origin for this constant, see attribute annotations for codes
	 */
	void updateAnnotation(String locator, String dataTypeName, int dataLength, int typeSource) {

		if (annotations_ == null) {
			annotations_ = new Hashtable<String, AttributeAnnotations>();
		}
		
		// An existing annotation is updated in place. Otherwise a new one is created for the
		// locator.
		if (annotations_.get(locator) != null) {
			((AttributeAnnotations)annotations_.get(locator)).setDB2DataTypeFromTypeMarker(dataTypeName, dataLength, typeSource);
		} else {
			// initialize a new constant
			AttributeAnnotations aa = new AttributeAnnotations(locator);
			aa.setDB2DataTypeFromTypeMarker(dataTypeName, dataLength, typeSource);
			annotations_.put(locator, aa);
		}
	}


	// asynchronous insert support
    void asyncExec(WriteResult wr) {
        try {
            asyncDispatcher_.insert(wr);
        } catch (InterruptedException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
			throw new DBException(ex);
		}
    }
    
    // free batcon and asynch thread
    synchronized void shutdown() throws InterruptedException {
        
        if (batchCon_ != null) {
            DBData.close(batchCon_);
        }
        if (asyncDispatcher_ != null) {
            asyncDispatcher_.stop();
        }
        ds_.shutdown();
    }
    
    synchronized void resetDataSource() {
        if (inactive_ != null) {
            inactive_.reset();
        } else {
            ds_.reset();
        }
    }

    /**
     *  This method blocks until the size of the queue is zero 
     */
    public void waitQueue() {
    	if (logger__.isLoggable(Level.FINER)) { 
            NoSQLLogger.enter(logger__, this, "waitQueue");
        }
        
        // The Connection constructor never starts a dispatcher, so on that kind of DB there is no
        // queue to wait for.
        if (asyncDispatcher_ == null) { 
            return;
        }
        try {
            Counter c = (Counter)asyncDispatcher_.counter_.get();
            synchronized (c) {
                // The wait is in a loop because a notify can arrive before the count reaches zero.
                while (c.queueCount_ != 0) {
                    c.wait();
                }
            }
        } catch (InterruptedException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
			throw new DBException(ex);
		}
    }

    // 16 MB
    public int getMaxBsonObjectSize() {
        // This is 16 MB, that is 16 * 1024 * 1024 bytes.
        return 16777216;
    }
    
   public static class IndexInfo {
	   public static final int INDEX_VERSION__ = 2;
       public int id; 				// id is unique index number
       public String idxName; 		// index name
       public String collectionSchema;
       public String collection; 	// Collection for this entry
       public String field; 		// Field for this entry
       public String dataType;		// datatype of this entry
       int length;
       String colName; 				// TF column name for this field
       public int direction; 		// index direction
       public int unique; 			// unique or not 
       public String idxtype;		// full text index etc
       public int skipInvalid;		// skipinvalid or not
       public String options;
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
       public static String INDEX_COL_TYPE_MARKER   = "typemarker";
       // insert, update, delete statemenets
       private static final String UPDATES = "idxName=?,collection=?, field=?, dataType=?, length=?, colName=?, " +
       									"direction=?, unique=?, idxtype=?, skipInvalid=?, collection_schema=?";
       static final String COLUMNS = "id, idxName, collection, field, dataType, length, colName, direction, " + 
       		"unique, idxtype, skipInvalid, collection_schema";
       /**
        * "default" lets the database generate id. The 11 markers bind the remaining COLUMNS in
        * order.
        */
       private static final String VALUES_QMARK = "default,?,?,?,?,?,?,?,?,?,?,?";
       private static final String PK = "id=?";

       public void init(ResultSet rs) {
           try { 
	            id = rs.getInt(1);
	            idxName = rs.getString(2);
	            collection = rs.getString(3);
	            field = rs.getString(4);         
	            dataType = rs.getString(5);
	            length = rs.getInt(6);
	            colName = rs.getString(7);
	            direction = rs.getInt(8);
	            unique = rs.getInt(9);
	            idxtype = rs.getString(10);
	            idxtype = idxtype.intern();
	            skipInvalid = rs.getInt(11);
	            collectionSchema = rs.getString(12);	            
	            ResultSetMetaData rsmd = rs.getMetaData();
	            int columns = rsmd.getColumnCount();
	            // OPTIONS is read only when the result has a 13th column, and it is read by name.
	            if (columns >= 13) {
	            	options = rs.getString("OPTIONS");
	            }
           } catch (SQLException ex) {
        	   NoSQLLogger.logThrowable(logger__, ex);
        	   throw new DBException(ex);
    	   }
       }
       
       public boolean isArrayAllowed() {
           if (INDEX_COL_TYPE_NORMAL_NOARRAY.equals(idxtype) || 
               INDEX_COL_TYPE_FUNCTION_NOARRAY.equals(idxtype)) {
               return false;
           }
           return true;
       }
       
       public void insert(DB db, Connection con) {   
    	   boolean optionsExists = false;
    	   if (options != null && !options.equals("")) {
    		   optionsExists = true;
    	   }
    	   
           StringBuilder sb = new StringBuilder();
           // SELECT ... FROM FINAL TABLE(INSERT ...) returns the generated id in the same
           // statement.
           sb.append("SELECT ").append("ID").append(" FROM FINAL TABLE (").append(
           	"INSERT INTO SYSTOOLS.SYSJSON_INDEX(" + COLUMNS + (optionsExists ? ",options" : "") + ") VALUES (" + VALUES_QMARK +
           	(optionsExists ? ",?" : "") + "))");
           
           ResultSet rs;
           if (optionsExists) {
                rs = DBData.queryResults(db, con, sb.toString(), idxName, collection, field, 
                		dataType, length, colName, direction, 
             		    unique, idxtype, skipInvalid, collectionSchema, options);
           } else {
        	   rs = DBData.queryResults(db, con, sb.toString(), idxName, collection, field, 
                		dataType, length, colName, direction, 
             		    unique, idxtype, skipInvalid, collectionSchema);
           }
           
           try {
               rs.next();
               id = rs.getInt(1);
               rs.close();
           } catch (SQLException ex) {
               NoSQLLogger.logThrowable(logger__, ex);
               throw new DBException(ex);
           }
       }
   }
   
   public String getUser2() {
 	  return user2_;
   }

   public String getPass2() {
 	  return pass2_;
   }

   public void setUser2(String user2) {
 	  user2_ = user2;
   }

   public void setPass2(String pass2) {
 	  pass2_ = pass2;
   }

   /** 
    * 
    * @return An adjusted schema based on caseSensitiveNames_ value
    */
  public String adjustSchema(String schema) {
  		String adjustedSchema = null;
  	  	// NOT_SET and NO fold the schema to upper case. YES quotes it so its case is kept. Any
  	  	// other value returns null.
  	  	if (caseSensitiveNames_ == NOT_SET || caseSensitiveNames_ == NO) {
  	  		adjustedSchema = schema.toUpperCase();
  	  	} else if (caseSensitiveNames_ == YES) {
  	  		adjustedSchema = quoteIdentifier(schema);
  	  	}
  	  	return adjustedSchema;
  }
  
  
   /** 
    * 
    * @return An adjusted collection name based on caseSensitiveNames_ value
    */
  protected String adjustCollection(String coll) {
	  String adjustedCollection = null;
  	  	// NOT_SET and YES quote the collection name. NO leaves it bare. Any other value returns
  	  	// null.
  	  	if (caseSensitiveNames_ == NOT_SET || caseSensitiveNames_ == YES) {
  	  		adjustedCollection = quoteIdentifier(coll);
  	  	}      
	  	if (caseSensitiveNames_ == NO) {
	  		adjustedCollection = coll;
	  	}	
  	  	return adjustedCollection;
  }
  
  
  /**
   * @return String of a fully qualified schema.collection name based on the value of caseSensitiveNames_.
   */
  protected String getFullName(String schema, String name) {
	 String fullName = null;
	 if (caseSensitiveNames_ == NOT_SET) {
		 // Unset mode quotes only the name, for example TEST."orders". NO leaves both parts bare,
		 // and YES quotes both parts.
		 fullName = new StringBuilder().append(schema).append(".").append(quoteIdentifier(name)).toString();
	 } else if (caseSensitiveNames_ == NO) {
	  	 fullName = schema + "." + name;		 
	 } else if (caseSensitiveNames_ == YES) {
		 fullName = quoteIdentifier(schema) + "." + quoteIdentifier(name);
	 }
	 return fullName;
  }

  /**
   * @return The given name as a delimited identifier, with embedded double quotes doubled.
   */
  private static String quoteIdentifier(String name) {
	  // Embedded double quotes are doubled, so a"b becomes "a""b". A null name becomes "null".
	  return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
  }
  
  	/**
  	 * Method to initialize the cache providers
  	 */
	protected void initCacheProviders() {
		Properties p = com.ibm.nosql.json.internal.NoSQLProperties.getProperties();
		Set<Map.Entry<Object, Object>> set = p.entrySet(); 
		for (Map.Entry e : set) {
			String key = (String)e.getKey();
			if (key.equals("nosql.cache.Provider")) {
				// Register global cache
				String collection = GLOBAL_CACHE_PROVIDER_KEY;
				String providerName = p.getProperty(key).trim();
				try {
					Class clazz = Class.forName(providerName);
					CacheProvider cp = (CacheProvider)clazz.newInstance();
					// The given properties become defaults, so keys set just for this provider
					// override them without changing the shared set.
					Properties propsForThisCollection = new Properties(p);
					cp.init(propsForThisCollection);
					metaData_.cacheProviders_.put(collection, cp);
					Debug.out.println("Initialized global cache provider class " + providerName);
				} catch (Throwable t) {
					Debug.out.println("Unable to load the global cache provider class " + providerName + ". Error: " 
							+ t.getMessage());
				}
			} else if (key.startsWith("nosql.cache.Provider.")) {
				// For example, "nosql.cache.Provider.TEST.orders" registers a provider under the
				// key "TEST.orders", which is the key that getCollection looks up.
				String collection = key.substring("nosql.cache.Provider.".length());
				String providerName = p.getProperty(key).trim();
				try {
					Class clazz = Class.forName(providerName);
					CacheProvider cp = (CacheProvider)clazz.newInstance();
					Properties propsForThisCollection = new Properties(p);
					String timeout = (String)p.getProperty("nosql.cache.Timeout." + collection);
					if (timeout != null)
						propsForThisCollection.put("nosql.cache.Timeout", timeout);
					cp.init(propsForThisCollection);
					metaData_.cacheProviders_.put(collection, cp);
					Debug.out.println("Initialized cache provider class " + providerName + " for collection " + collection);
				} catch (Throwable t) {
					Debug.out.println("Unable to load cache provider class " + providerName + ". Error: " + t.getMessage());
				}
			}
		}
	}
 
}
