/*
 * Receives decoded values from org.bson's decoder and stores each one in the current document
 * through _put. Along the way it converts org.bson value types into the matching types of this
 * package, so callers never see the library's classes. create() makes every document, nested ones
 * included, a BasicBSONObject of this package.
 */
package com.ibm.nosql.bson;

import com.ibm.nosql.bson.types.BSONTimestamp;
import com.ibm.nosql.bson.types.Binary;
import com.ibm.nosql.bson.types.Code;
import com.ibm.nosql.bson.types.CodeWScope;
import com.ibm.nosql.bson.types.MaxKey;
import com.ibm.nosql.bson.types.MinKey;
import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.bson.types.Symbol;

/**
 * Builds BasicBSONObjects while a document is decoded, giving the values this package's types.
 * Subclasses choose the document and list classes through create() and createList().
 */
public class BasicBSONCallback extends org.bson.BasicBSONCallback implements BSONCallback {

    @Override
    public org.bson.BSONObject create() {
        return new BasicBSONObject();
    }

    @Override
    public org.bson.BSONCallback createBSONCallback() {
        return new BasicBSONCallback();
    }

    @Override
    public void gotObjectId(String name, org.bson.types.ObjectId id) {
        // Converted through the twelve raw bytes of the id.
        _put(name, new ObjectId(id.toByteArray()));
    }

    @Override
    public void gotBinary(String name, byte type, byte[] data) {
        // Subtypes 0 and 2 are stored as a plain byte array; any other subtype keeps its type
        // inside a Binary, e.g. subtype 4 becomes Binary(4, data).
        if (type == 0 || type == 2)
            _put(name, data);
        else
            _put(name, new Binary(type, data));
    }

    @Override
    public void gotCode(String name, String code) {
        _put(name, new Code(code));
    }

    @Override
    public void gotCodeWScope(String name, String code, Object scope) {
        // A scope already built as this package's BSONObject is used as is; any other org.bson
        // document is copied through toMap.
        if (scope instanceof BSONObject)
            _put(name, new CodeWScope(code, (BSONObject) scope));
        else
            _put(name, new CodeWScope(code, new BasicBSONObject(((org.bson.BSONObject) scope).toMap())));
    }

    @Override
    public void gotTimestamp(String name, int time, int inc) {
        // Keeps both 32-bit parts, time and increment, unchanged.
        _put(name, new BSONTimestamp(time, inc));
    }

    @Override
    public void gotMinKey(String name) {
        _put(name, new MinKey());
    }

    @Override
    public void gotMaxKey(String name) {
        _put(name, new MaxKey());
    }

    @Override
    public void gotSymbol(String name, String symbol) {
        _put(name, new Symbol(symbol));
    }
}
