/*
 * Manages databases for the in-memory backend, each one a HashtableDB named by the "dbName" entry
 * of an options object. getDB looks databases up through the inherited getSharedDB. dropDB does
 * nothing and getDBNames returns null.
 */
package com.ibm.nosql.hashtable;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.request.AbstractDBManager;
import com.ibm.nosql.request.DBManager;

import java.util.List;

import org.bson.BSONObject;

public class HashtableDBManager  extends AbstractDBManager implements DBManager {
   
    public HashtableDBManager( SessionOptions sessionOptions ){
    	super(sessionOptions);
    }
  
    @Override
    protected HashtableDB newDB( Session session,  BSONObject options) {
    	// options must hold dbName as a String; a value of another type fails this cast with a
    	// ClassCastException.
    	String dbName = (String) options.get("dbName");
        HashtableDB db = new HashtableDB( dbName , this, session );
        return db;
    }
           
    @Override
	public  void dropDB( DB db ) { }

		@Override
		public DB getDB(Session session, BSONObject options) {
            String dbName = (String) options.get("dbName");
            // Resolves the database through the inherited getSharedDB rather than calling newDB
            // directly.
            DB db = getSharedDB(session,dbName);
            return db;
		}
		
		@Override
		public List<String> getDBNames(Session session) {
			return null;
		}
	
  
}
