/*
 * Writes a BSON document into an OutputBuffer and returns an int result.
 */
package com.ibm.nosql.client;

import org.bson.BSONObject;
import org.bson.io.OutputBuffer;

public interface DBEncoder
{
    public int writeObject(OutputBuffer buf, BSONObject doc);
}
