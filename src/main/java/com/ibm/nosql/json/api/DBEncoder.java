/*
 * Writes a BSON object into an OutputBuffer, returning an int.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONObject;
import com.ibm.nosql.bson.io.OutputBuffer;

public interface DBEncoder {

    int writeObject(OutputBuffer buf, BSONObject o);

}
