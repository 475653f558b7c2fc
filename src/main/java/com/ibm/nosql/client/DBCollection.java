package com.ibm.nosql.client;

import com.ibm.nosql.informix.util.CollectionDescriptor;

import java.util.Iterator;
import java.util.List;

/**
 * An interface for interacting with collections.
 */
public interface DBCollection extends DBNamespace
{
    /**
     * Applies a {@link DBObject} to this collection.
     * 
     * @param function
     *            the document to apply
     * @return the result of the operation
     */
    public Object apply(DBObject function);

    /**
     * Applies a {@link DBObject} to this collection.
     * 
     * @param obj
     *            the document to apply
     * @param upsert
     *            flag passed on to the operation
     * @return the result of the operation
     */
    public Object apply(DBObject obj, boolean upsert);

    /**
     * Sets the decoder factory for this collection.
     * 
     * @param fact
     */
    public void setDBDecoderFactory(DBDecoderFactory fact);

    /**
     * Gets the decoder factory for this collection.
     */
    public DBDecoderFactory getDBDecoderFactory();

    /**
     * Sets the encoder factory for this collection.
     * 
     * @param fact
     */
    public void setDBEncoderFactory(DBEncoderFactory fact);

    /**
     * Gets the encoder factory for this collection.
     */
    public DBEncoderFactory getDBEncoderFactory();

    /**
     * Returns a representation of the collection properties.
     * 
     * @return the descriptor of the collection
     */
    public CollectionDescriptor getDescriptor();

    /**
     * Sets hint fields for this collection (to optimize queries).
     * 
     * @param lst a list of {@link DBObject DBObjects} that contain field name/order pairs
     */
    public void setHintFields(List<DBObject> lst);

    /**
     * Gets the hint fields
     * 
     * @return A list of {@link DBObject DBObjects} that contain field names and orders.
     */
    public List<DBObject> getHintFields();

    /**
     * Checks if this collection exists in the Informix engine
     * 
     * @return true if the collection exists in the engine, false otherwise
     */
    public boolean exists();

    /**
     * Queries for an object in this collection
     * 
     * @param ref object used as the query to match. can be null
     * @return an iterator over the results
     */
    public DBCursor find(DBObject ref);

    /**
     * Queries for an object in this collection
     * 
     * @param ref object used as the query to match. can be null
     * @return an iterator over the results
     */
    public Iterator<DBObject> __find(DBObject ref, DBObject fields, int numToSkip, int batchSize, int limit, int options, DBDecoder decoder);

    /**
     * Queries for an object in this collection
     * 
     * @param ref object used as the query to match. can be null
     * @return an iterator over the results
     */
    public Iterator<DBObject> __find(DBObject ref, DBObject fields, int numToSkip, int batchSize, int limit, int options, DBDecoder decoder, DBEncoder encoder);

    /**
     * Queries for an object in this collection
     * 
     * @param query the object to query for
     * @param field the object to field to retrieve on the resulting DBObject
     * 
     * @return a cursor which will iterate over matches
     */
    public DBCursor find(DBObject query, DBObject field);

    /**
     * Queries for all objects in this collection.
     * 
     * @return a cursor which will iterate over every object
     */
    public DBCursor find();

    /**
     * Returns a single object from this collection.
     * 
     * @return the object found, or <code>null</code> if the collection is empty
     * 
     */
    public DBObject findOne();

    /**
     * Returns a single object from this collection matching the query.
     * 
     * @param o the object to match
     * 
     * @return the object found, or <code>null</code> if no such object exists
     * 
     */
    public DBObject findOne(DBObject o);

    /**
     * Returns a single object from this collection matching the query.
     * 
     * @param o the id of the object to match
     * 
     * @return the object found, or <code>null</code> if no such object exists
     * 
     */
    public DBObject findOne(Object o);

    /**
     * Returns a single object from this collection matching the query.
     * 
     * @param id the id of the object to match
     * @param fields the fields to include with the object
     * 
     * @return the object found, or <code>null</code> if no such object exists
     * 
     */
    public DBObject findOne(Object id, DBObject fields);

    /**
     * Returns a single object from this collection matching the query.
     * 
     * @param o the object to match
     * @param fields fields to return
     * 
     * @return the object found, or <code>null</code> if no such object exists
     * 
     */
    public DBObject findOne(DBObject o, DBObject fields);

    /**
     * Returns a single object from this collection matching the query.
     * 
     * @param o the object to match
     * @param fields fields to return
     * @param orderBy fields to order by
     * 
     * @return the object found, or <code>null</code> if no such object exists
     * 
     */
    public DBObject findOne(DBObject o, DBObject fields, DBObject orderBy);

    /**
     * Finds an object and modifies it atomically (if found)
     * 
     * @param query the selection criteria for the update
     * @param fields fields to return
     * @param sort the sort order for the query
     * @param remove if true, treats this as a remove and returns the current doc if one is found
     * @param update specifies the modifications to make
     * @param returnNew if true, returns the modified document rather than the original
     * @param upsert if true, operation is an upsert
     * @return the object found
     */
    public DBObject findAndModify(DBObject query, DBObject fields, DBObject sort, boolean remove, DBObject update, boolean returnNew, boolean upsert);

    /**
     * Finds an object and updates it atomically (if found)
     * 
     * @param query the selection criteria for the update
     * @param sort the sort order for the query
     * @param update specifies the modifications to make
     * @return the object found
     */
    public DBObject findAndModify(DBObject query, DBObject sort, DBObject update);

    /**
     * Finds an object and updates it atomically (if found)
     * 
     * @param query the selection criteria for the update
     * @param update specifies the modifications to make
     * @return the object found
     */
    public DBObject findAndModify(DBObject query, DBObject update);

    /**
     * Finds an object and removes it atomically (if found)
     * 
     * @param query the selection criteria for the remove
     * @return the object found
     */
    public DBObject findAndRemove(DBObject query);

    /**
     * Creates an index on a set of fields, if one does not already exist.
     * 
     * @param keys an object with a key set of the fields desired for the index
     * 
     */
    public void createIndex(DBObject keys);

    /**
     * Forces creation of an index on a set of fields, if one does not already exist.
     * 
     * @param keys an object with a key set of the fields desired for the index
     * @param options options for the index (name, unique, etc)
     * 
     */
    public void createIndex(DBObject keys, DBObject options);

    /**
     * Forces creation of an index on a set of fields, if one does not already exist.
     * 
     * @param keys an object with a key set of the fields desired for the index
     * @param options options for the index (name, unique, etc)
     * @param encoder the DBEncoder to use
     * 
     */
    public void createIndex(DBObject keys, DBObject options, DBEncoder encoder);

    /**
     * Creates an index on a set of fields, if one does not already exist.
     * 
     * @param name an identifier for the index
     * 
     */
    public void ensureIndex(String name);

    /**
     * Creates an index on a set of fields, if one does not already exist.
     * 
     * @param keys an object with a key set of the fields desired for the index
     * 
     */
    public void ensureIndex(DBObject keys);

    /**
     * Creates an index on a set of fields, if one does not already exist.
     * 
     * @param keys an object with a key set of the fields desired for the index
     * @param name an identifier for the index
     * 
     */
    public void ensureIndex(DBObject keys, String name);

    /**
     * Ensures an index on a set of fields, creating it if one does not already exist.
     * 
     * @param keys an object with a key set of the fields desired for the index
     * @param name an identifier for the index
     * @param unique if the index should be unique
     * 
     */
    public void ensureIndex(DBObject keys, String name, boolean unique);

    /**
     * Ensures an index on a set of fields, creating it if one does not already exist.
     * 
     * @param keys an object with a key set of the fields desired for the index
     * @param options options for the index (name, unique, etc)
     * 
     */
    public void ensureIndex(DBObject keys, DBObject options);

    /**
     * Sets an option on this collection.
     * 
     * @param option
     */
    public void addOption(int option);

    /**
     * Sets the options to be used with queries.
     * 
     * @param options bit vector of query options
     */
    public void setOptions(int options);

    /**
     * Resets the options to be used with queries.
     */
    public void resetOptions();

    /**
     * Gets the options to be used with this query
     */
    public int getOptions();

    /**
     * Drops index with the given keys
     * 
     * @param keys an object with a key set of the fields desired for the index
     */
    public void dropIndex(DBObject keys);

    /**
     * Drops index with the given name
     * 
     * @param name name of index to drop
     */
    public void dropIndex(String name);

    /**
     * Gets an index representing the given name (null if index DNE)
     * 
     * @param name an index name
     * 
     * @return new index of type DBIndex
     */
    public DBIndex getIndex(String name);

    /**
     * Gets an index representing the given keys (null if index DNE)
     * 
     * @param keys an object with a key set of the fields desired for the index
     * 
     * @return new index of type DBIndex
     */
    public DBIndex getIndex(DBObject keys);

    /**
     * Get the indexes associated with this collection
     * 
     * @return a list of the indexes
     */
    public List<? extends DBIndex> getIndexes();

    /**
     * Resets the index info cache.
     */
    public void resetIndexCache();

    /**
     * Updates the index info cache if a read lock can be acquired.
     * 
     * @param force whether or not to error if a lock cannot be acquired to update the cache
     */
    public void updateIndexInfoCache(boolean force);

    /**
     * Inserts the documents in collection
     * 
     * @param documents array of DBObjects to be inserted
     * @param concern {@link WriteConcern}
     * @exception NosqlException
     * @return The result of the operation
     */
    public WriteResult insert(DBObject[] documents, WriteConcern concern) throws NosqlException;

    /**
     * Inserts the documents in collection
     * 
     * @param documents array of DBObjects to be inserted
     * @param concern {@link WriteConcern}
     * @param encoder - {@link DBEncoder}
     * @exception NosqlException
     * @return The result of the operation
     */
    public WriteResult insert(DBObject[] documents, WriteConcern concern, DBEncoder encoder) throws NosqlException;

    /**
     * Inserts the documents in collection
     * 
     * @param documents list of DBObjects to be inserted
     * @param ordered whether the ops are done in order
     * @param concern {@link WriteConcern}
     * @param encoder - {@link DBEncoder}
     * @return The result of the operation
     */
    public WriteResult insert(List<DBObject> documents, boolean ordered, WriteConcern concern, DBEncoder encoder);

    /**
     * Inserts a document into the collection
     * 
     * @param document the <code>DBObject</code> to save
     * @param concern {@link WriteConcern}
     */
    public WriteResult insert(DBObject document, WriteConcern concern) throws NosqlException;

    /**
     * Inserts documents into the collection
     * 
     * @param arr array of <code>DBObject</code>s to save
     */
    public WriteResult insert(DBObject... arr) throws NosqlException;

    /**
     * Inserts documents into the collection
     * 
     * @param concern {@link WriteConcern}
     * @param arr array of <code>DBObject</code>s to save
     */
    public WriteResult insert(WriteConcern concern, DBObject... arr) throws NosqlException;

    /**
     * Inserts documents into the collection
     * 
     * @param lst list of <code>DBObject</code>s to save
     */
    public WriteResult insert(List<DBObject> lst) throws NosqlException;

    /**
     * Inserts documents into the collection
     * 
     * @param lst list of <code>DBObject</code>s to save
     * @param concern {@link WriteConcern}
     */
    public WriteResult insert(List<DBObject> lst, WriteConcern concern) throws NosqlException;

    /**
     * Inserts documents into the collection
     * 
     * @param list list of <code>DBObject</code>s to save
     * @param concern {@link WriteConcern}
     * @param encoder - {@link DBEncoder}
     */
    public WriteResult insert(List<DBObject> list, WriteConcern concern, DBEncoder encoder) throws NosqlException;

    /**
     * Saves a document to the collection
     * 
     * @param jo the <code>DBObject</code> to save
     * 
     */
    public WriteResult save(DBObject jo) throws NosqlException;

    /**
     * Saves a document to the collection
     * 
     * @param jo the <code>DBObject</code> to save
     * @param writeConcern {@link WriteConcern} for this operation
     * 
     */
    public WriteResult save(DBObject jo, WriteConcern writeConcern) throws NosqlException;

    /**
     * Sets the write concern for this collection. Will be used as default for writes to this collection.
     * 
     * @param concern write concern to use
     */
    public void setWriteConcern(WriteConcern concern);

    /**
     * Gets the write concern
     * 
     */
    public WriteConcern getWriteConcern();

    /**
     * Removes objects from the database collection.
     * 
     * @param o the object that documents to be removed must match
     */
    public WriteResult remove(DBObject o);

    /**
     * Removes objects from the database collection.
     * 
     * @param o the object that documents to be removed must match
     * @param concern {@link WriteConcern} for this operation
     */
    public WriteResult remove(DBObject o, WriteConcern concern);

    /**
     * Removes objects from the database collection.
     * 
     * @param o the object that documents to be removed must match
     * @param concern {@link WriteConcern} for this operation
     * @param encoder the {@link DBEncoder} to use
     * @return the result of this operation
     */
    public WriteResult remove(DBObject o, WriteConcern concern, DBEncoder encoder);

    /**
     * Modifies an object or objects in the database
     * 
     * @param q the object that documents must match in order to be updated
     * @param o the modifications to apply
     */
    public WriteResult update(DBObject q, DBObject o, boolean upsert, boolean multi, WriteConcern concern);

    /**
     * Modifies an object or objects in the database
     * 
     * @param q the object that documents must match in order to be updated
     * @param o the modifications to apply
     */
    public WriteResult update(DBObject q, DBObject o, boolean upsert, boolean multi, WriteConcern c, DBEncoder encoder);

    /**
     * Modifies an object or objects in the database
     * 
     * @param q the object that documents must match in order to be updated
     * @param o the modifications to apply
     * 
     * @see DBCollection#updateMulti(DBObject,DBObject)
     */
    public WriteResult update(DBObject q, DBObject o, boolean upsert, boolean multi);

    /**
     * Modifies an object in the database.
     * 
     * @param q the object that documents must match in order to be updated
     * @param o the modifications to apply
     * 
     * @return the result of the operation
     */
    public WriteResult update(DBObject q, DBObject o);

    /**
     * Modifies an object or objects in the database.
     * 
     * @param query the object that documents must match in order to be updated
     * @param update the modifications to apply
     * 
     * @return the result of the operation
     */
    public WriteResult updateMulti(DBObject query, DBObject update);
}
