/*
 * Turns a result-set row into a DBObject: column 1 holds the _id and column 2 the BSON document
 * bytes, decoded against the collection. getObjectID chooses how to decode the _id from the
 * collection's settings.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.internal.RowHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

class DBObjectRowHandler implements RowHandler<DBObject>{
	private DBCollection collection_ = null;

    DBObjectRowHandler(DBCollection collection) {
    	collection_ = collection;
    }

    @Override
    public  DBObject handle(ResultSet resultSet, DBObject object) throws SQLException {
    	try {
    		Object id = getObjectID(collection_, resultSet, true);
    		byte[] bson = resultSet.getBytes(2);
    		// A null document column yields null rather than an object.
    		if (bson == null)
    			return null;
             DBObject dbObj = Decoder.decode(bson, collection_, id);
             return dbObj;             
         }catch(Exception ex) {
             // Any failure, SQLException included, is rethrown unchecked wrapping the original.
             throw new RuntimeException(ex);
         }
    }
    
    public static Object getObjectID(DBCollection collection, ResultSet resultSet, boolean useMultiTypedIDDecoder) throws SQLException {
    	byte[] objectId = null;
    	Object id = null;
    	// Multi-typed ids are read as raw bytes and decoded by IDDecoder; otherwise column 1 is
    	// read generically.
    	if (collection != null && collection.idIsMultiTyped_  && useMultiTypedIDDecoder) {
    		id = resultSet.getBytes(1);
			id = IDDecoder.decode((byte [])id);
    	} else {
    		id = DBData.getObjectX(resultSet, 1);
    		// BSON type 3: the _id is an embedded document
    		if (collection != null && collection.getIDBSONType() == 3) {
    			id = Decoder.decodeObjectField((byte[])id, false);
    		} else
    			if (id instanceof byte[]) {
        			objectId = (byte[])id;
        			// Only 12-byte arrays become an ObjectId; other byte arrays are returned
        			// unchanged.
        			if (objectId.length == 12) {
        				id = new ObjectId(objectId);
        			}
        		}
    	}
		return id;
    }
 }
