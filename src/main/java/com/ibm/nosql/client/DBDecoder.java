/*
 * Extends the BSON decoder with methods that decode bytes or a stream into a DBObject for a given
 * collection.
 */
package com.ibm.nosql.client;

import java.io.IOException;
import java.io.InputStream;

import org.bson.BSONDecoder;

public interface DBDecoder extends BSONDecoder
{
    public DBCallback getDBCallback(DBCollection collection);

    public DBObject decode(byte[] bytes, DBCollection coll);

    public DBObject decode(InputStream in, DBCollection coll) throws IOException;
}
