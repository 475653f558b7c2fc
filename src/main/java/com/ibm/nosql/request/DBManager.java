package com.ibm.nosql.request;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BSONObject;

/**
 * DBManager provides high-level DB management services.
 * 
 * Open databases are tracked on a {@link com.ibm.nosql.client.Session}
 * basis. Given the number of possible RDBMS and other databases that can be mapped, the DBManager is responsible
 * for tracking which DBs are open via each {@link com.ibm.nosql.client.Session}.
 *
 */
public interface DBManager {  
	
	/**
	 *  FIELD_DB_NAME provides the field for the "dbName" in the provided options from 
	 *  {@link com.ibm.nosql.request.DBManager#getDB(com.ibm.nosql.client.Session,BSONObject)}
	 */
	public static final String FIELD_DB_NAME = "dbName";
	/**
	 * FIELD_SHARED provides the field for the shared flag in the provided options from
	 * {@link com.ibm.nosql.request.DBManager#getDB(com.ibm.nosql.client.Session,BSONObject)}
	 */
	public static final String FIELD_SHARED = "shared";
	/**
	 * Gets the SessionOptions which were utilized to construct the DBManager.
	 * @return the SessionOptions
	 */
	public SessionOptions getSessionOptions();

	/**
	 * Indicates if the DBManager handles a particular {@link java.lang.String} representation
	 * of the SQL driver's connection URL
	 * @param url the SQL driver url
	 * @return true if the DBManager supports the URL.
	 */
	public boolean manages(String url);
		
	/**
	 * Maps all the DBs handled by this DBManager to the Sessions
	 * @return all the DBs for this DBManager instance.
	 */
	public Map<DB, Set<Session>> getDBSessions();
	
	/**
	 * Gets the DB for the given session and dbName
	 * @param session The client session.
	 * @param dbName the name of the database
	 * @return the DB
	 */
	public DB getDB(Session session, String dbName);
	
	/**
	 * Gets the DB for the <i>dbName</i> field in the options.
	 * @param session the client session.
	 * @param options the DB options, which typically only include the dbName, but some vendors may add more options
	 * which directly impact the database connection.
	 * @return the DB
	 */
	public DB getDB(Session session, BSONObject options);
	
	/**
	 * Removes the specified dbName from any cached SharedDB instances. This is invoked when a DB is dropped.
	 * @param dbName The dbName of the database that has been dropped.
	 */
	public void removeDbFromCache(String dbName);
	
	/**
	 * Drops a database
	 * @param db the DB to drop
	 */
	public void dropDB(DB db);
	
	/**
	 * Provides the list of databases
	 * @param session the client session
	 * @return the list of database names
	 */
	public List<String> getDBNames(Session session);	
}
