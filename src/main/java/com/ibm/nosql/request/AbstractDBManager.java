package com.ibm.nosql.request;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBUtilities;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.client.SharedDB;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

/**
 * Base DBManager that caches the shared DBs by their dbName.
 */
public abstract class AbstractDBManager implements DBManager {		
    /**
     * Keyed by dbName. Every read and write synchronizes on this map.
     */
    protected final Map<String, SharedDB> dbCache;
	protected final SessionOptions options;
			
	protected AbstractDBManager(SessionOptions options) {
		this.dbCache = new HashMap<String, SharedDB>();
		this.options = options;
	}
	
	/**
	 * Creates a new <code>com.ibm.nosql.client.DB</code> instance based
	 * on the specified session and DB options.
	 * @param session the client's session
	 * @param options the options for the <code>com.ibm.nosql.client.DB</code>.
	 * Typically, this only holds the dbName, but in some cases
	 * vendor specific options are provided.
	 * @return the new DB instance
	 */
	abstract protected DB newDB(Session session, BSONObject options);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SessionOptions getSessionOptions() {
		return options;
	}
		
	/**
	 * {@inheritDoc}
	 * The default implementation simply returns true if the specified url is equal to the url
	 * of the session options passed to the {@link com.ibm.nosql.request.AbstractDBManager#AbstractDBManager(SessionOptions) class' constructor}.
	 */
	@Override
	public boolean manages(String url) {
		// Exact, case-sensitive match. A null url gives false, but the url in the options must not
		// be null.
		return this.options.getUrl().equals(url);
	}
	
	/**
	 * {@inheritDoc}
	 * The default implementation returns all the DBs in the cache with an empty set of Sessions.
	 */
	@Override
	public Map<DB, Set<Session>> getDBSessions() {
		// Ordered by DBNameComparator. Lookups use the comparator rather than equals, so DBs whose
		// names compare equal share one entry. Every value is an immutable empty set.
		Map<DB, Set<Session>> results = new TreeMap<DB, Set<Session>>(new DBUtilities.DBNameComparator());
		// The result is filled under the cache lock, so it does not change with later cache
		// updates.
		synchronized(this.dbCache) {
			for(DB db : this.dbCache.values()) {
				if(!results.containsKey(db)) {
					Set<Session> setOfSessions = Collections.emptySet();
					results.put(db, setOfSessions);
				}
			}
		}
		return results;
	}
	
	/**
	 * {@inheritDoc}
	 * The default implementation utilizes the {@link com.ibm.nosql.request.DBManager#getDB(Session, BSONObject)} method with
	 * a new BSONObject that contains the dbName field set to the specified dbName.
	 */
	@Override
	public DB getDB(Session session, String dbName) {
		return getDB(session, new BasicBSONObject(FIELD_DB_NAME, dbName));
	}
	
	/**
	 * Gets a boolean option out of the provided BSONObject. The boolean option may be represented either 
	 * as a {@code boolean} or as a {@code String} that can be parsed via {@link java.lang.Boolean#parseBoolean(String)}
	 * @param options the container of the options
	 * @param field the name of the option
	 * @param defaultValue the default value for the option (if it is not set).
	 * @return the value of the specified option.
	 */
	protected static boolean getBooleanOption(BSONObject options, String field, boolean defaultValue) {
		// A field that is present but holds another type, or null, yields the default. Strings
		// parse as true only for "true" in any case, so "yes" gives false.
		if(options.containsField(field)) {
			Object o = options.get(field);
			if(o instanceof Boolean) {
				return ((Boolean)o).booleanValue();
			} else if(o instanceof String) {
				return Boolean.parseBoolean((String) o);
			} else {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Looks up the DB for the specified dbName in the dbCache. If it does not exist then a new
	 * DB will be created.
	 * @param session the client session, which is set on the returned DB
	 * @param dbName dbName of the database, in the primary dbCache
	 * @return the database
	 */
	protected SharedDB getSharedDB(Session session, String dbName) {
		// Lookup and creation share one lock, so concurrent callers for the same dbName get the
		// same instance. newDB must return a SharedDB here, or the cast fails.
		SharedDB db = null;
		synchronized(this.dbCache) {
			db = this.dbCache.get(dbName);
			if(db == null) {
				db = (SharedDB) newDB(session, new BasicBSONObject(FIELD_DB_NAME, dbName));
				this.dbCache.put(dbName, db);
			}
		}
		// The session is set outside the lock on the shared instance, so the last caller's session
		// is the one it holds.
		if(db != null) {
			db.setSession(session);
		}
		return db;
	}
	
	/**
	 * {@inheritDoc}
	 * The default implementation will remove the DB from the primary dbCache.
	 */
	@Override
	public void removeDbFromCache(String dbName) {
		// Only the cache entry goes. The next getSharedDB for this name creates a new DB.
		synchronized (this.dbCache) {
			this.dbCache.remove(dbName);
		}
	}
}
