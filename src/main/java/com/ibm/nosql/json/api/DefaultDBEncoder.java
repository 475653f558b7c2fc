/*
 * An encoder for stored documents that writes a DBRef as a nested subdocument and leaves every
 * other type to the base encoder.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONObject;
import com.ibm.nosql.bson.BasicBSONEncoder;
import com.ibm.nosql.bson.io.OutputBuffer;

/**
 * Encodes documents in the form stored in the DATA column (toBSON(false) leaves _id out);
 * a DBRef is written as {$ref, $id}.
 */
public class DefaultDBEncoder extends BasicBSONEncoder implements DBEncoder {

    public int writeObject(OutputBuffer buf, BSONObject o) {
        set(buf);
        // The buffer must be set before putObject and released by done() after it; putObject's
        // result is returned.
        int x = putObject(o);
        done();
        return x;
    }

    @Override
    protected boolean putSpecial(String name, Object o) {
        if (o instanceof DBRef) {
            DBRef ref = (DBRef) o;
            putObject(name, new BasicDBObject("$ref", ref.getRef()).append("$id", ref.getId()));
            // Returning true tells the base encoder the value is written, so it does not encode it
            // again.
            return true;
        }
        return super.putSpecial(name, o);
    }
}
