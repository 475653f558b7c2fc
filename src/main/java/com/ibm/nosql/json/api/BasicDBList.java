/*
 * Adapts the BSON list type to the DBObject interface, with positions serving as string keys.
 * toMap, entrySet and the CSV output walk the elements in index order, while BSON bytes come from
 * the shared encoder and JSON text from the strict serializer.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONObject;
import com.ibm.nosql.json.util.JSONSerializers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON array; as a BSON object its field names are the indexes "0", "1", ...
 */
public class BasicDBList extends org.bson.types.BasicBSONList implements DBObject {

    private static final long serialVersionUID = -4415279469780082174L;

    /**
     * Set by markAsPartialObject and read back only through isPartialObject; no other method here
     * consults it.
     */
    private boolean partialObject_;

    public BasicDBList() {
        super();
    }

    /**
     * Creates a list holding the one value o.
     */
    public BasicDBList(Object o) {
        super();
        add(o);
    }

    public Object getID() {
        return null;
    }

    /**
     * Copies by key through the list's own put, so each value lands at the position its key names.
     */
    public void putAll(BSONObject o) {
        for (String k : o.keySet())
            put(k, o.get(k));
    }

    /**
     * A new map is built on every call, e.g. [x, y] gives {"0": x, "1": y}, so changes to it do
     * not reach the list.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < size(); i++)
            m.put(String.valueOf(i), get(i));
        return m;
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return toMap().entrySet();
    }

    public String toCSV(boolean alwaysQuotes, String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0)
                sb.append(',');
            BasicDBObject.appendCSVElement(sb, get(i), alwaysQuotes);
        }
        return sb.toString();
    }

    public byte[] toBSON() {
        // The no-argument form includes the object id.
        return toBSON(true);
    }

    public byte[] toBSON(boolean bIncludeObjectId) {
        return Encoder.encode(this, bIncludeObjectId);
    }

    public void markAsPartialObject() {
        partialObject_ = true;
    }

    public boolean isPartialObject() {
        return partialObject_;
    }

    @Override
    public String toString() {
        return JSONSerializers.getStrict().serialize(this);
    }

    /**
     * Deep copy: nested documents and lists are copied too.
     */
    public Object copy() {
        // Only BasicDBObject and BasicDBList values are copied. Any other value, including other
        // DBObject types, is shared with the original.
        BasicDBList newobj = new BasicDBList();
        for (Object val : this) {
            if (val instanceof BasicDBObject)
                val = ((BasicDBObject) val).copy();
            else if (val instanceof BasicDBList)
                val = ((BasicDBList) val).copy();
            newobj.add(val);
        }
        return newobj;
    }
}
