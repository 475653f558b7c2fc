/*
 * Writes documents through org.bson's encoder into a BasicOutputBuffer and returns the bytes.
 * encode runs set, putObject and done in that order, and done detaches the buffer so the same
 * encoder can be used again. encodeObjectField is built on encode.
 */
package com.ibm.nosql.bson;

import com.ibm.nosql.bson.io.BasicOutputBuffer;
import com.ibm.nosql.bson.io.OutputBuffer;

/**
 * Writes this package's objects as BSON; the writing itself is done by org.bson. The flag of
 * encode and putObject says whether a top-level _id field is written.
 */
public class BasicBSONEncoder extends org.bson.BasicBSONEncoder implements BSONEncoder {

    public byte[] encode(BSONObject obj) {
        return encode(obj, true);
    }

    public byte[] encode(BSONObject obj, boolean bIncludeObjectId) {
        OutputBuffer buf = new BasicOutputBuffer();
        set(buf);
        putObject(obj, bIncludeObjectId);
        done();
        return buf.toByteArray();
    }

    /**
     * Writes the type byte followed by the value, without a field name (see
     * BSONDecoder.readObjectField).
     */
    public byte[] encodeObjectField(Object obj) {
        // Encoding {v: obj} and cutting out the field yields the element. For example, 42 makes a
        // 12-byte document, so b has 12 - 7 = 5 bytes: the type 0x10 and the four value bytes.
        byte[] doc = encode(new BasicBSONObject("v", obj), true);
        // skip the length, keep the type byte, skip the name "v\0" and the trailing 0
        byte[] b = new byte[doc.length - 4 - 2 - 1];
        b[0] = doc[4];
        System.arraycopy(doc, 7, b, 1, b.length - 1);
        return b;
    }

    public int putObject(BSONObject o) {
        return putObject(o, true);
    }

    public int putObject(BSONObject o, boolean bIncludeObjectId) {
        // Only a top-level _id is left out; the other fields are copied in their order into a
        // plain org.bson document, and nested documents keep their own _id.
        if (!bIncludeObjectId && o.containsField("_id")) {
            org.bson.BasicBSONObject copy = new org.bson.BasicBSONObject();
            for (String k : o.keySet()) {
                if (!"_id".equals(k))
                    copy.put(k, o.get(k));
            }
            return super.putObject(copy);
        }
        // Documents that are already org.bson objects go straight through; others are converted
        // through toMap.
        if (o instanceof org.bson.BSONObject)
            return super.putObject((org.bson.BSONObject) o);
        return super.putObject(new org.bson.BasicBSONObject(o.toMap()));
    }

    public void set(OutputBuffer buff) {
        super.set(buff);
    }
}
