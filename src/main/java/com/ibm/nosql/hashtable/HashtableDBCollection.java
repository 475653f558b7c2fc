/*
 * Holds an in-memory collection that stores documents in a Hashtable keyed by their _id. It also
 * behaves as a Set<DBObject> whose members are the table's values. Every storing path goes through
 * extractId, which gives a document lacking _id a new ObjectId, so storing a document whose id is
 * already present replaces the earlier one. The insert and save variants return a WriteResult
 * built from a CommandResult carrying n and ok=1.0 and tagged with the local host address. drop
 * clears the exists flag and asks the owning HashtableDB to forget this collection by name. Query,
 * index, query-based remove and update methods, and the count variants that take a query, return
 * null, zero or empty, or do nothing.
 */
package com.ibm.nosql.hashtable;

import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.nosql.client.AbstractDBCollection;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBCursor;
import com.ibm.nosql.client.DBDecoder;
import com.ibm.nosql.client.DBEncoder;
import com.ibm.nosql.client.DBIndex;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ServerAddress;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.informix.client.InformixDBIndex;
import com.ibm.nosql.informix.util.CollectionDescriptor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;

public class HashtableDBCollection extends AbstractDBCollection implements Set<DBObject>,DBCollection {
    
    /**
     * Keys are _id values, matched by their equals and hashCode. Single calls are synchronized by
     * Hashtable, but multi-step methods such as addAll are not atomic as a whole.
     */
    private final Hashtable<Object,DBObject> table = new Hashtable<Object, DBObject>();
    /**
     * Resolved once at construction and used as the server of every CommandResult this collection
     * builds.
     */
    private final ServerAddress serverAddress;
    
    /**
     * Changes the caller's document: a missing or null _id is set to a new ObjectId, so the stored
     * document and its table key always agree.
     */
    static Object extractId( DBObject dbObject ){
        Object id = dbObject.get("_id");
        if (id == null ){
            id = new ObjectId();
            dbObject.put("_id", id);
        }
        return id;
    }
    
    /**
     * @param   db
     * @param   name
     *
     */
    public HashtableDBCollection(HashtableDB db, String name){
        super(  db, name );
     
        try {
            // If the local host cannot be resolved, construction fails with a RuntimeException, so
            // every instance has an address.
            serverAddress = new ServerAddress(InetAddress.getLocalHost());
        } catch (UnknownHostException e) {
            throw new RuntimeException("Unable to determine localhost address", e);
        }
     
    }
    
    /** Retrieves the document stored under the given id
     @param id
    @return */
    public DBObject getDBObject( Object id ){
       return  table.get( id );
    }
    

    /** deleteId
    @param id
    @return */
    public DBObject deleteId( Object id ){
        // A DBObject passed as an id is treated as the document itself and removed by its _id. Any
        // other value is used directly as the key.
        if (id instanceof DBObject) {
            return deleteDocument((DBObject)id);
        }
        return table.remove( id );
    }
    
    /** deleteDocument
     @param dbObject
     @return */
    public DBObject deleteDocument( DBObject dbObject ){
        // A document without _id is first given a new ObjectId, which matches no key, so nothing
        // is removed and null is returned, yet the caller's document has gained an _id.
        return table.remove( extractId(dbObject) );
    }
    

    /**
    @param dbObject
    @return */
    public DBObject update(DBObject dbObject){
        Object id = extractId( dbObject );
        // Upsert by id, returning the document previously stored under that id or null.
        return table.put( id, dbObject);
    }
    
    /** true if no document with the same id was present
    @param dbObject
    @return */
    @Override
    public boolean add(DBObject dbObject){
        Object id = extractId( dbObject );
        // Unlike a plain Set, a duplicate id replaces the stored document: adding {_id:1,a:1} then
        // {_id:1,a:2} returns true, then false, and leaves the second document stored.
        return table.put( id, dbObject)==null;
    }

    @Override
    public boolean addAll(Collection<? extends DBObject> c) {
        boolean mutated=false;
        // Every element is stored even after one replaces another; the result is true if at least
        // one id was new.
        for( DBObject dbObject : c ){
            if ( this.add( dbObject) ){
                mutated=true;
            }
        }
        return mutated;
    }

    @Override
    public void clear() {
        table.clear();
    }

    @Override
    public boolean contains(Object o) {
        // Hashtable.contains searches values, not keys, so a stored document is matched by its
        // equals rather than by _id.
        return table.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        // An empty collection gives true; any element that is not a stored value makes the result
        // false.
        boolean contains=true;
        for( Object object : c){
            if ( ! table.contains(object) ){
                contains=false;
            }
        }
        return contains;
    }

    @Override
    public boolean isEmpty() {
        return table.isEmpty();
    }

    @Override
    public Iterator<DBObject> iterator() {
        // Iterates the table's live values view, so the iterator's remove deletes entries from the
        // table.
        return table.values().iterator();
    }

    @Override
    public boolean remove(Object o) {
        // Anything that is not a DBObject gives false. Removal is by _id, so a different document
        // with the same id also removes the stored one.
        return (o instanceof DBObject)?deleteDocument((DBObject)o)!=null:false;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean mutated =false;
        for( Object object : c){
            if ( (object instanceof DBObject) && deleteDocument((DBObject)object)!=null ){
                mutated=true;
            }
        }
        return mutated;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean mutated =false;
        // Removes through the iterator so the table shrinks in place during the walk without a
        // concurrent-modification failure.
        for( Iterator<DBObject> it = table.values().iterator(); it.hasNext(); ){
            if ( ! c.contains(it.next()) ){
                it.remove();
                mutated=true;
            }
        }
        return mutated;
    }

    @Override
    public int size() {
        return table.size();
    }

    @Override
    public Object[]  toArray() {
        return table.values().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return table.values().toArray(a);
    }

		@Override
		public boolean drop() {
			// The flag is cleared before asking the database, so this object reports not existing
			// even when the database had no entry and returns false.
			exists = false;
			return this.db.dropCollection(this);
		}
		@Override
		public long count() {
			// Only the query-free count reflects the table size; count(query) and every getCount
			// variant return 0.
			return size();
		}

		@Override
		public long count(DBObject query) {
			return 0;
		}

		@Override
		public long getCount() {
			return 0;
		}

		@Override
		public long getCount(DBObject query) {
			return 0;
		}

		@Override
		public long getCount(DBObject query, DBObject fields) {
			return 0;
		}

		@Override
		public long getCount(DBObject query, DBObject fields, long limit,
				long skip) {
			return 0;
		}

		@Override
		public DBNamespace rename(String newName) {
			return null;
		}

		@Override
		public DBNamespace rename(String newName, boolean dropTarget) {
			return null;
		}

		@Override
		public List<DBObject> getIndexInfo() {
			return Collections.emptyList();
		}

		@Override
		public List<DBObject> getIndexInfo(DBObject query) {
			return Collections.emptyList();
		}

		@Override
		public CommandResult getStats() {
			return null;
		}

		@Override
		public DBCollection getCollection(String n) {
			return null;
		}

		@Override
		public boolean isSystem() {
			return false;
		}

		@Override
		public boolean isIndex() {
			return false;
		}

		@Override
		public long computeCount() {
			return size();
		}

		@Override
		public ByteValue computeSize() {
			return ByteValue.ONE;
		}

		@Override
		public ByteValue estimateSize() {
			return ByteValue.ONE;
		}

		@Override
		public ByteValue storageSize() {
			return ByteValue.ONE;
		}

		@Override
		public ByteValue estimateSize(long divisor, boolean updateStatistics) {
			return ByteValue.ONE;
		}

		@Override
		public void updateStatistics() {
			
		}

		@Override
		public ByteValue pageSize() {
			return ByteValue.ONE;
		}

	@Override
	public Object apply(DBObject o) {
		return null;
	}

	@Override
	public Object apply(DBObject jo, boolean ensureID) {
		return null;
	}

	@Override
	protected void ensureCollection() {
		
	}

	@Override
	public CollectionDescriptor getDescriptor() {
		// A new descriptor is built from the full name on every call.
		return new CollectionDescriptor(getFullName());
	}

	@Override
	public DBCursor find(DBObject ref) {
		return null;
	}

	@Override
	public Iterator<DBObject> __find(DBObject ref, DBObject fields,
			int numToSkip, int batchSize, int limit, int options, DBDecoder decoder) {
		return null;
	}

	@Override
	public Iterator<DBObject> __find(DBObject query, DBObject fields,
			int numToSkip, int batchSize, int limit, int options,
			DBDecoder decoder, DBEncoder encoder) {
		return null;
	}

	@Override
	public DBCursor find(DBObject ref, DBObject keys) {
		return null;
	}

	@Override
	public DBCursor find() {
		return null;
	}

	@Override
	public DBObject findOne() {
		return null;
	}

	@Override
	public DBObject findOne(DBObject o) {
		return null;
	}

	@Override
	public DBObject findOne(Object obj) {
		return null;
	}

	@Override
	public DBObject findOne(Object obj, DBObject fields) {
		return null;
	}

	@Override
	public DBObject findOne(DBObject o, DBObject fields) {
		return null;
	}

	@Override
	public DBObject findOne(DBObject o, DBObject fields, DBObject orderBy) {
		return null;
	}

	@Override
	public DBObject findAndModify(DBObject query, DBObject fields,
			DBObject sort, boolean remove, DBObject update, boolean returnNew,
			boolean upsert) {
		return null;
	}

	@Override
	public DBObject findAndModify(DBObject query, DBObject sort,
			DBObject update) {
		return null;
	}

	@Override
	public DBObject findAndModify(DBObject query, DBObject update) {
		return null;
	}

	@Override
	public DBObject findAndRemove(DBObject query) {
		return null;
	}

	@Override
	public void createIndex(DBObject keys) {
		
	}

	@Override
	public void createIndex(DBObject keys, DBObject options) {
		
	}

	@Override
	public void createIndex(DBObject keys, DBObject options,
			DBEncoder encoder) {
		
	}

	@Override
	public void ensureIndex(String name) {
		
	}

	@Override
	public void ensureIndex(DBObject keys) {
		
	}

	@Override
	public void ensureIndex(DBObject keys, String name) {
		
	}

	@Override
	public void ensureIndex(DBObject keys, String name, boolean unique) {
		
	}

	@Override
	public void ensureIndex(DBObject keys, DBObject optionsIN) {
		
	}

	@Override
	public void dropIndex(DBObject keys) {
		
	}

	@Override
	public void dropIndex(String indexName) {
		
	}

	@Override
	public InformixDBIndex getIndex(String indexName) {
		return null;
	}

	@Override
	public InformixDBIndex getIndex(DBObject keys) {
		return null;
	}

	@Override
	public List<? extends DBIndex> getIndexes() {
		return Collections.emptyList();
	}

	@Override
	public void resetIndexCache() {
		
	}

	@Override
	public void updateIndexInfoCache(boolean forceUpdate) {
		
	}

	@Override
	public WriteResult insert(DBObject[] arr, WriteConcern concern) throws NosqlException{
		// The array is viewed as a list and passed to the list insert with shouldApply false.
		return insert(Arrays.asList(arr),false,concern,null);
	}

	@Override
	public WriteResult insert(DBObject[] arr, WriteConcern concern,
			DBEncoder encoder) throws NosqlException {
		return insert(Arrays.asList(arr),false,concern,encoder);
	}

	@Override
	public WriteResult insert(List<DBObject> objectList,
			boolean shouldApply, WriteConcern concern, DBEncoder encoder) {
		// Documents are stored in list order, so a later document with the same _id replaces an
		// earlier one. n still counts every element: two documents both with _id 5 give n=2 but
		// one stored entry.
		for (DBObject dbObject : objectList)
		{
			Object id = extractId(dbObject);
			table.put(id, dbObject);
		}
		CommandResult cr = new CommandResult(serverAddress);
		cr.put("n", objectList.size());
		cr.put("ok", 1.0);
		WriteResult wr = new WriteResult(cr,concern);
		return wr;		
	}

	
	
	/**
	 * Unlike the other inserts, this returns the document it replaced, or null, rather than a
	 * WriteResult.
	 */
	public DBObject insert(DBObject dbObject) {
		Object id = extractId( dbObject );
		return table.put( id, dbObject);
	}


	@Override
	public WriteResult insert(DBObject o, WriteConcern concern)
			throws NosqlException {
		// n is reported as 1 whether the document was new or replaced an existing one.
		Object id = extractId( o );
		table.put( id, o);
		CommandResult cr = new CommandResult(serverAddress);
		cr.put("n", 1);
		cr.put("ok", 1.0);
		WriteResult wr = new WriteResult(cr,concern);
		return wr;
	}

	@Override
	public WriteResult insert(DBObject... arr) throws NosqlException {
		// With no concern given, FSYNCED is used.
		return insert(arr,WriteConcern.FSYNCED);
	}

	@Override
	public WriteResult insert(WriteConcern concern, DBObject... arr)
			throws NosqlException {
		return insert(arr,WriteConcern.FSYNCED);
	}

	@Override
	public WriteResult insert(List<DBObject> list) throws NosqlException {
		// With no concern given, FSYNCED is used together with the collection's own encoder.
		return insert(list,false,WriteConcern.FSYNCED,getDBEncoder());
	}

	@Override
	public WriteResult insert(List<DBObject> list, WriteConcern concern)
			throws NosqlException {
		return insert(list,false,concern,getDBEncoder());
	}

	@Override
	public WriteResult insert(List<DBObject> list, WriteConcern concern,
			DBEncoder encoder) throws NosqlException {
		return insert(list,false,concern,encoder);
	}

	@Override
	public WriteResult save(DBObject jo) throws NosqlException {
	    // save is a plain insert, so an existing _id is overwritten; FSYNCED is used when no
	    // concern is given.
	    return insert(jo,WriteConcern.FSYNCED);
	}

	@Override
	public WriteResult save(DBObject jo, WriteConcern concern)
			throws NosqlException {
		return insert(jo,concern);
	}

	@Override
	public WriteResult remove(DBObject o) {
		return null;
	}

	@Override
	public WriteResult remove(DBObject o, WriteConcern concern) {
		return null;
	}

	@Override
	public WriteResult remove(DBObject query, WriteConcern concern,
			DBEncoder encoder) {
		return null;
	}

	@Override
	public WriteResult update(DBObject q, DBObject o, boolean upsert,
			boolean multi, WriteConcern concern) {
		return null;
	}

	@Override
	public WriteResult update(DBObject query, DBObject object, boolean upsert,
			boolean multi, WriteConcern concern, DBEncoder encoder) {
		return null;
	}

	@Override
	public WriteResult update(DBObject q, DBObject o, boolean upsert,
			boolean multi) {
		return null;
	}

	@Override
	public WriteResult update(DBObject q, DBObject o) {
		return null;
	}

	@Override
	public WriteResult updateMulti(DBObject q, DBObject o) {
		return null;
	}





}
