/*
 * Declares how BSON bytes become this package's documents and values; BasicBSONDecoder implements
 * it over org.bson.
 */
package com.ibm.nosql.bson;

import java.io.IOException;
import java.io.InputStream;

public interface BSONDecoder {

    /**
     * Reads one whole document.
     */
    public BSONObject readObject(byte[] b);

    /**
     * Reads a document stored without its _id and puts id in front as its _id.
     */
    public BSONObject readObject(byte[] b, Object id);

    /**
     * Reads one value written by BSONEncoder.encodeObjectField: the type byte, the field name
     * when readCString is set, then the value.
     */
    public Object readObjectField(byte[] b, boolean readCString);

    /**
     * Builds an ObjectId from its raw bytes.
     */
    public Object decodeObjectId(byte[] b);

    /**
     * Both decode forms feed the values to the callback and return the number of bytes read.
     */
    public int decode(byte[] b, BSONCallback callback);

    public int decode(InputStream in, BSONCallback callback) throws IOException;
}
