package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoder that turns BSON bytes or streams into DBObject values, with the collection the query ran
 * against.
 */
public interface DBDecoder extends BSONDecoder {
    /**
     * Gets the DBCallback.
     * @param collection collection in this query
     * @return the resulting object of type DBCallback
     */
    DBCallback getDBCallback(DBCollection collection);

    /**
     * Decodes a byte array into a DBObject.
     * @param b a byte array
     * @param collection collection in this query
     * @return the resulting object of type DBObject
     */
    DBObject decode(byte[] b, DBCollection collection);

    /**
     * Decodes a byte array into a DBObject using a callback.
     * @param b a byte array
     * @param collection collection in this query
     * @param callback  DBCallback
     * @return the resulting object of type DBObject
     */
    DBObject decode(byte[] b, DBCollection collection, Object callback);
    
    /**
     * Decodes an InputStream into a DBObject.
     * @param in an InputStream
     * @param collection collection in this query
     * @return the resulting object of type DBObject
     * @throws java.io.IOException
     */
    DBObject decode(InputStream in, DBCollection collection) throws IOException;
}
