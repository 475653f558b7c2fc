// Stand-in for the Informix JDBC driver's com.informix.jdbc.IfxBSONObject: the value of a bson column,
// held as BSON bytes or as an org.bson object (each made from the other when first needed), read and
// written as SQLData through the connection's type map.
package com.informix.jdbc;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONEncoder;

public class IfxBSONObject implements BSONObject, SQLData {

    protected BSONObject bsonObject;
    protected byte[] bsonObjectBytes;
    protected int bsonObjectHashCode;

    public IfxBSONObject() {
    }

    public IfxBSONObject(byte[] bytes, boolean copy) {
        this.bsonObjectBytes = copy && bytes != null ? bytes.clone() : bytes;
    }

    public IfxBSONObject(BSONObject object) {
        unsafeSetBSONObject(object);
    }

    /** Takes the object without copying it; its hash code is kept to notice later changes. */
    public void unsafeSetBSONObject(BSONObject object) {
        this.bsonObject = object;
        this.bsonObjectHashCode = object == null ? 0 : object.hashCode();
    }

    public byte[] getBytes() {
        ensureBsonObjectBytes();
        return bsonObjectBytes;
    }

    protected void ensureBsonObject() {
        if (bsonObject == null) {
            unsafeSetBSONObject(bsonObjectBytes == null ? new org.bson.BasicBSONObject()
                    : new BasicBSONDecoder().readObject(bsonObjectBytes));
        }
    }

    protected void ensureBsonObjectBytes() {
        if (bsonObjectBytes == null || (bsonObject != null && bsonObject.hashCode() != bsonObjectHashCode)) {
            ensureBsonObject();
            bsonObjectBytes = new BasicBSONEncoder().encode(bsonObject);
            bsonObjectHashCode = bsonObject.hashCode();
        }
    }

    public static IfxBSONObject ensureIfxBSONObject(Object obj) {
        if (obj instanceof IfxBSONObject) {
            return (IfxBSONObject) obj;
        } else if (obj instanceof BSONObject) {
            return new IfxBSONObject((BSONObject) obj);
        } else if (obj instanceof byte[]) {
            return new IfxBSONObject((byte[]) obj, false);
        }
        throw new IllegalArgumentException("not a BSON object: " + (obj == null ? null : obj.getClass().getName()));
    }

    @Override
    public Object put(String key, Object v) {
        ensureBsonObject();
        return bsonObject.put(key, v);
    }

    @Override
    public void putAll(BSONObject o) {
        ensureBsonObject();
        bsonObject.putAll(o);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void putAll(Map m) {
        ensureBsonObject();
        bsonObject.putAll(m);
    }

    @Override
    public Object get(String key) {
        ensureBsonObject();
        return bsonObject.get(key);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map toMap() {
        ensureBsonObject();
        return bsonObject.toMap();
    }

    @Override
    public Object removeField(String key) {
        ensureBsonObject();
        return bsonObject.removeField(key);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean containsKey(String s) {
        return containsField(s);
    }

    @Override
    public boolean containsField(String s) {
        ensureBsonObject();
        return bsonObject.containsField(s);
    }

    @Override
    public Set<String> keySet() {
        ensureBsonObject();
        return bsonObject.keySet();
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        return "bson";
    }

    @Override
    public void readSQL(SQLInput stream, String typeName) throws SQLException {
        this.bsonObjectBytes = stream.readBytes();
        this.bsonObject = null;
    }

    @Override
    public void writeSQL(SQLOutput stream) throws SQLException {
        stream.writeBytes(getBytes());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IfxBSONObject) {
            return Arrays.equals(getBytes(), ((IfxBSONObject) o).getBytes());
        }
        if (o instanceof BSONObject) {
            ensureBsonObject();
            return bsonObject.equals(o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }

    @Override
    public String toString() {
        ensureBsonObject();
        return bsonObject.toString();
    }
}
