/*
 * Holds an in-memory database whose collections live in a HashMap keyed by collection name. A
 * collection is created the first time it is looked up and is forgotten when dropped.
 * getCollection and doGetCollection share the map and both synchronize on this instance, so each
 * name maps to one collection object. dropCollection, doesNamespaceExist and getCollectionNames
 * use the same map without that lock. Every size method answers ByteValue.ONE, and getSession and
 * getConnectionPoolStatistics return null.
 */
package com.ibm.nosql.hashtable;

import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.database.universal.connection.pool.ConnectionPoolStatistics;
import com.ibm.nosql.client.AbstractSharedDB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.util.NamespaceUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashtableDB  extends AbstractSharedDB {

    private final static Logger logger = LoggerFactory.getLogger(HashtableDB.class);

    /**
     * Keys are bare collection names, which is why the namespace methods reduce a full namespace
     * before touching the map.
     */
    private final HashMap<String,HashtableDBCollection> collections = new HashMap<String,HashtableDBCollection>();

    @Override
    public boolean dropCollection( DBCollection collection) {
        // Removal is by the collection's name, so the result is false when nothing is registered
        // under that name.
        return collections.remove(collection.getName()) != null;
    }
    
    @Override
	public boolean doesNamespaceExist(String namespace) {
        // Only checks membership, using the name NamespaceUtils extracts from the namespace;
        // unlike getNamespace, it never creates a collection.
        String tableName = NamespaceUtils.extractCollectionName(namespace);
        return collections.containsKey(tableName);
    }
    
    @Override
	public DBNamespace getNamespace(String namespace) {
        // Goes through getCollection, so asking for the namespace of an unknown collection creates
        // and registers it.
        String collectionName = NamespaceUtils.uncheckedFilterDatabase(namespace);
        return getCollection(collectionName);
    }
    
    @Override
	protected void verifyUniqueness( Session session) {
        
    }
    
    @Override
	protected Logger getLogger() {
        return logger;
    }
    
    @Override
	protected synchronized HashtableDBCollection doGetCollection(String n) {
            
        // Create-on-miss runs under the instance lock, so two callers asking for the same new name
        // receive the same collection object.
        HashtableDBCollection c = collections.get(n);
        if (c == null) {
            c = new HashtableDBCollection(this, n);
            collections.put(n, c);
        }
        return c;
    }
    
    @Override
	public String getLocale() {
        return Locale.getDefault().toString();
    }

    public HashtableDB(String name, DBManager dbManager, Session sess) {
        // The request handler is built from the session's options, so sess must not be null here.
        super(name, dbManager, new HashtableRequestHandler(sess.getSessionOptions()), sess);       
    }

    @Override
    public Session getSession() {
        return null;
    }

    @Override
    public ConnectionPoolStatistics getConnectionPoolStatistics() {
        return null;
    }

		@Override
		public synchronized DBCollection getCollection(String name) {
			// Same create-on-miss as doGetCollection, on the same map and lock, so both paths hand
			// out one object per name.
			HashtableDBCollection coll = collections.get(name);
			if (coll == null) {
				coll = new HashtableDBCollection( this, name);
				collections.put(name, coll);
			}
			return coll;
		}

		@Override
		public Set<String> getCollectionNames() {
	    // Returns the map's live key set, so later creates and drops show through, and removing a
	    // name from the set drops that collection.
	    return collections.keySet();
		}
		
		

		@Override
		public Set<String> getCollectionNames(DBObject options) {
				// The options argument is ignored.
				return getCollectionNames();
		}

		@Override
		public ByteValue computeSize() {
			return ByteValue.ONE;
		}

		@Override
		public ByteValue computeSizePerDatabaseSpaces() {
			return ByteValue.ONE;
		}

		@Override
		public ByteValue estimateSize() {
			return ByteValue.ONE;
		}

		@Override
		public ByteValue estimateSize(long divisor, boolean updateStatistics) {
			return ByteValue.ONE;
		}

		@Override
		public void removeCollectionFromCache(String collectionName) {
			
		}

}
