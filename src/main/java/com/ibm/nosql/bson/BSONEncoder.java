/*
 * Declares an encoder contract that turns a BSONObject, or one field value, into bytes, with an
 * optional size check and an OutputBuffer setter.
 */
package com.ibm.nosql.bson;

import com.ibm.nosql.bson.io.OutputBuffer;

public interface BSONEncoder {

    public byte[] encode(BSONObject obj);

    public byte[] encode(BSONObject obj, boolean checkSize);

    public byte[] encodeObjectField(Object obj);

    public int putObject(BSONObject o, boolean checkSize);

    public int putObject(BSONObject o);

    public void done();

    public void set(OutputBuffer buff);
}
